package com.gallavik.lightstick.wannaone.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gallavik.lightstick.wannaone.Stadium.StadiumActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * App settings kept in SharedPreferences.
 */
public class GeneralHelper {

    private static final String TAG = "GeneralHelper";
    private static final String PREFS_NAME = "lightstick_prefs";

    private static final String KEY_LAST_APP_VERSION = "lastAppVersionCheck";
    private static final String KEY_SKIN_DOWNLOAD = "skinDownload";
    private static final String KEY_LAST_DEVICE = "lastDevice";
    private static final String KEY_CURRENT_SKIN_IDX = "currentSkinIdx";
    private static final String KEY_APP_USE_QRCODE = "appUseQRcode";
    private static final String KEY_USE_LIGHT_CONTROL = "useLightControl";
    private static final String KEY_MAIN_SKIN_VERSION = "mainSkinVersion";
    private static final String KEY_MEMBER_SKIN_VERSION = "memberSkinVersion";
    private static final String KEY_YOUTUBE_URL = "youtubeUrl";
    private static final String KEY_GOOGLE_STORE_URL = "googleStoreUrl";
    private static final String KEY_SEAT_FILE_VERSION = "seatFileVersion";
    private static final String KEY_CONCERT_ID = "concertID";
    private static final String KEY_CONCERT_ALL_DATA = "concertAllData";
    private static final String KEY_EXTRA_CONCERT_ALL_DATA = "extraConcertAllData";

    private static GeneralHelper sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private GeneralHelper(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized GeneralHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new GeneralHelper(appContext);
        }
        return sInstance;
    }

    public static GeneralHelper from(Context context) {
        return getInstance(context);
    }

    public String getLastAppVersionCheck() {
        return mPrefs.getString(KEY_LAST_APP_VERSION, null);
    }

    public void setLastAppVersionCheck(String version) {
        mPrefs.edit().putString(KEY_LAST_APP_VERSION, version).apply();
    }

    public boolean getSkinDownload() {
        return mPrefs.getBoolean(KEY_SKIN_DOWNLOAD, false);
    }

    public void setSkinDownload(boolean download) {
        mPrefs.edit().putBoolean(KEY_SKIN_DOWNLOAD, download).apply();
    }

    public String getLastDevice() {
        return mPrefs.getString(KEY_LAST_DEVICE, null);
    }

    public void setLastDevice(String address) {
        if (address == null) {
            mPrefs.edit().remove(KEY_LAST_DEVICE).apply();
        } else {
            mPrefs.edit().putString(KEY_LAST_DEVICE, address).apply();
        }
    }

    public int getCurrentSkinIdx() {
        return mPrefs.getInt(KEY_CURRENT_SKIN_IDX, 100);
    }

    public void setCurrentSkinIdx(int idx) {
        mPrefs.edit().putInt(KEY_CURRENT_SKIN_IDX, idx).apply();
    }

    public int getAppUseQRcode() {
        return mPrefs.getInt(KEY_APP_USE_QRCODE, 0);
    }

    public void setAppUseQRcode(int use) {
        mPrefs.edit().putInt(KEY_APP_USE_QRCODE, use).apply();
    }

    public void setUseLightControl(int use) {
        mPrefs.edit().putInt(KEY_USE_LIGHT_CONTROL, use).apply();
    }

    public void setMainSkinVersion(String version) {
        mPrefs.edit().putString(KEY_MAIN_SKIN_VERSION, version).apply();
    }

    public void setMemberSkinVersion(String version) {
        mPrefs.edit().putString(KEY_MEMBER_SKIN_VERSION, version).apply();
    }

    public String getYoutubeUrl() {
        return mPrefs.getString(KEY_YOUTUBE_URL, "");
    }

    public void setYoutubeUrl(String url) {
        mPrefs.edit().putString(KEY_YOUTUBE_URL, url).apply();
    }

    public void setGoogleStoreUrl(String url) {
        mPrefs.edit().putString(KEY_GOOGLE_STORE_URL, url).apply();
    }

    public String getSeatFileVersion() {
        return mPrefs.getString(KEY_SEAT_FILE_VERSION, null);
    }

    public void setSeatFileVersion(String version) {
        mPrefs.edit().putString(KEY_SEAT_FILE_VERSION, version).apply();
    }

    public void setConcertID(int id) {
        mPrefs.edit().putInt(KEY_CONCERT_ID, id).apply();
    }

    /**
     * The registered seat; an empty ConcertAllData when none is stored.
     */
    public StadiumActivity.ConcertAllData getConcertAllData() {
        return readConcertAllData(KEY_CONCERT_ALL_DATA);
    }

    public void setConcertAllData(StadiumActivity.ConcertAllData data) {
        writeConcertAllData(KEY_CONCERT_ALL_DATA, data);
    }

    /**
     * The registered seat's concert date, "" when none.
     */
    public String getConcertDate() {
        return getConcertAllData().getDate();
    }

    /**
     * The pick handed from StadiumActivity to PlaceConfirmActivity.
     */
    public void putExtraConcertAllData(StadiumActivity.ConcertAllData data) {
        writeConcertAllData(KEY_EXTRA_CONCERT_ALL_DATA, data);
    }

    public StadiumActivity.ConcertAllData getExtraConcertAllData() {
        return readConcertAllData(KEY_EXTRA_CONCERT_ALL_DATA);
    }

    /**
     * True when the date ("yyyy-MM-dd", optionally followed by more text) is a day before today.
     * Unparsable text gives false.
     */
    public boolean ticketValidData(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        Date concertDate;
        try {
            concertDate = format.parse(date);
        } catch (ParseException e) {
            Log.d(TAG, "ticketValidData, unparsable date : " + date);
            return false;
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return concertDate.before(today.getTime());
    }

    public boolean ticketValidData() {
        return ticketValidData(getConcertDate());
    }

    private StadiumActivity.ConcertAllData readConcertAllData(String key) {
        StadiumActivity.ConcertAllData data = new StadiumActivity.ConcertAllData();
        String text = mPrefs.getString(key, null);
        if (text == null) {
            return data;
        }
        try {
            JSONObject json = new JSONObject(text);
            data.setName(json.optString("name"));
            data.setDate(json.optString("date"));
            data.setDateIndex(json.optInt("dateIndex"));
            data.setZone(json.optString("zone"));
            data.setZoneIndex(json.optInt("zoneIndex"));
            data.setRow(json.optString("row"));
            data.setRowIndex(json.optInt("rowIndex"));
            data.setSeat(json.optString("seat"));
            data.setSeatIndex(json.optInt("seatIndex"));
            data.setControlData(json.optString("controlData"));
        } catch (JSONException e) {
            Log.d(TAG, "invalid concert data : " + e.getMessage());
        }
        return data;
    }

    private void writeConcertAllData(String key, StadiumActivity.ConcertAllData data) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", data.getName());
            json.put("date", data.getDate());
            json.put("dateIndex", data.getDateIndex());
            json.put("zone", data.getZone());
            json.put("zoneIndex", data.getZoneIndex());
            json.put("row", data.getRow());
            json.put("rowIndex", data.getRowIndex());
            json.put("seat", data.getSeat());
            json.put("seatIndex", data.getSeatIndex());
            json.put("controlData", data.getControlDataOriginal());
            mPrefs.edit().putString(key, json.toString()).apply();
        } catch (JSONException e) {
            Log.d(TAG, "concert data not stored : " + e.getMessage());
        }
    }
}
