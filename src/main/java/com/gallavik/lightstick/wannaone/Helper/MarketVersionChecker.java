package com.gallavik.lightstick.wannaone.Helper;

import android.util.Log;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads the app's version from its app store page.
 */
public class MarketVersionChecker {

    private static final String TAG = "MarketVersionChecker";

    /**
     * The store page of packageName's listed version text, null when it can't tell. The store's
     * address is the system property lightstick.store.
     */
    public static String getMarketVersion(String packageName) {
        String store = System.getProperty("lightstick.store", "https://play.google.com/");
        try {
            Document doc = Jsoup.connect(store + "store/apps/details?id=" + packageName).timeout(10000).get();
            Element version = doc.selectFirst("[itemprop=softwareVersion]");
            if (version == null) {
                return null;
            }
            return version.text().trim();
        } catch (Exception e) {
            Log.d(TAG, "market version check failed : " + e.getMessage());
            return null;
        }
    }
}
