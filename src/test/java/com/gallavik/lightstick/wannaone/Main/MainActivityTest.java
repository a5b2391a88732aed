/*
 * Robolectric tests that drive MainActivity's start-up against a local test server and check what
 * it stores and starts. Each test shapes the server's files through write(), builds one or more
 * MainActivity instances, then polls with TestWait.until until the background work has landed,
 * reading results from GeneralHelper, DownloadHelper's cached files, started intents and the
 * application's bound service connections. Covered paths include the splash hand-off, the
 * store-version prompt, the app settings check after connecting, replacing cached skin metadata
 * and clearing caches when the app version changes. setUp runs before each test and restarts the
 * server and re-installs LightStick, so every test begins from the server's default files.
 */
package com.gallavik.lightstick.wannaone.Main;

import static com.gallavik.lightstick.wannaone.TestScreens.connectKeptStick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;


import com.gallavik.lightstick.wannaone.Helper.DownloadHelper;
import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.R;
import com.gallavik.lightstick.wannaone.Splash.SplashActivity;
import com.gallavik.lightstick.wannaone.TestServer;
import com.gallavik.lightstick.wannaone.TestWait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubs.LightStick;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Root of the server's files; tests rewrite files under it to change what the app downloads.
     */
    private StubServer mServer;
    private Application mApp;
    private GeneralHelper mHelper;

    @Before
    public void setUp() {
        mServer = TestServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mHelper = GeneralHelper.from(mApp);
        LightStick.install();
    }

    /**
     * Asserts the view is on screen before clicking, so a click on a hidden popup fails the test
     * at once instead of doing nothing.
     */
    static void click(Activity activity, int id) {
        View button = activity.findViewById(id);
        assertTrue(button.isShown());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the popup slides out first
    }

    /**
     * Drains started intents until one matches: by its action, or by its component class name when
     * the action is null. Skipped intents are consumed, and null comes back once none are left.
     */
    static Intent nextStarted(Activity activity, String action) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !action.equals(intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName()));
        return intent;
    }

    static int bgResource(Activity activity, int id) {
        // Returns the resource id the ImageView's drawable was inflated from, so the chosen
        // background can be compared with an R.drawable constant.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void write(String path, String text) throws Exception {
        Files.write(new File(mServer.root(), path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject serverSkin() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(mServer.root(), "api/v1/skin/version.json").toPath()), StandardCharsets.UTF_8));
    }

    private int bound() {
        // Counts the connections bound on the whole application, not on one activity, so the count
        // grows across activities built in the same test.
        return shadowOf(mApp).getBoundServiceConnections().size();
    }

    @Test
    public void launcherStartWithoutNewerStoreVersionBindsServiceAndRefreshes() {
        // Resolving the launcher intent proves MainActivity is the launcher entry, not
        // SplashActivity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
        assertEquals(MainActivity.class.getName(), mApp.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent splashIntent = nextStarted(main, SplashActivity.class.getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        // Splash must still be open after 1900 ms and finishing after 2100 ms, which pins its
        // delay to that 200 ms window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());

        TestWait.until("service bound", () -> bound() == 1);
        // No update popup, because the server's default store page has no newer version.
        assertNull(main.findViewById(R.id.popup_right_button));
        assertEquals(R.drawable.bg_skin_image, bgResource(main, R.id.main_bg_imageview));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.left_layout).getVisibility());
        TestWait.until("skin meta stored", () -> mHelper.getSkinDownload()
                && DownloadHelper.getInstance(mApp).loadLocalVersion("skin_version.json") != null);
    }

    @Test
    public void newerStoreVersionAsksLaterOrUpdate() throws Exception {
        // A store page listing 1.0.1, newer than the app's own 1.0.0, makes MainActivity ask
        // before doing anything else.
        write("store/apps/details", "<html><body><div itemprop=\"softwareVersion\">1.0.1</div></body></html>");
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestWait.until("update popup", () -> later.findViewById(R.id.popup_right_button) != null);
        // While the popup waits for an answer, the service is not bound yet.
        assertEquals(0, bound());
        click(later, R.id.popup_left_button);
        TestWait.until("service bound after later", () -> bound() == 1);
        assertEquals(R.drawable.bg_skin_image, bgResource(later, R.id.main_bg_imageview));

        MainActivity update = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestWait.until("update popup", () -> update.findViewById(R.id.popup_right_button) != null);
        click(update, R.id.popup_right_button);
        Intent store = nextStarted(update, Intent.ACTION_VIEW);
        assertEquals("market://details?id=com.gallavik.lightstick.wannaone", store.getDataString());
        // The count reaches 2 because the first activity's connection is still bound; the update
        // answer also binds its own.
        TestWait.until("service bound after update", () -> bound() == 2);
    }

    @Test
    public void checkAfterConnectingEndsWhenSettingsLackAKeyOrFirmwareVersion() throws Exception {
        // Two settings bodies: one with only firmwareVersion and every other key missing, and one
        // whose firmwareVersion is null.
        for (String settings : new String[] {"{\"firmwareVersion\":\"1.0.0\"}", "{\"firmwareVersion\":null}"}) {
            write("api/v1/app/setting.json", settings);
            // Re-installed each round so the second connection starts from a fresh stick.
            LightStick.install();
            mHelper.setLastDevice(LightStick.ADDRESS);
            // connectKeptStick waits until the loading overlay is gone
            connectKeptStick(Robolectric.buildActivity(MainActivity.class).setup());
        }
    }

    @Test
    public void skinBackgroundAndMetaKeptOnlyWhenNewer() throws Exception {
        // Matching the app's own version keeps the cache-clearing path (see
        // changedAppVersionClearsCachedJson) out of this test.
        mHelper.setLastAppVersionCheck("1.0.0");
        mHelper.setCurrentSkinIdx(4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestWait.until("meta downloaded", () -> bound() == 1 && mHelper.getSkinDownload());
        // no meta stored when the screen refreshed: the bundled background of that skin
        assertEquals(R.drawable.bg_default_play_green + 3, bgResource(main, R.id.main_bg_imageview));

        // the same id and updated keep the stored meta and leave the flag alone
        JSONObject local = serverSkin().put("marker", true);
        // The local copy equals the server's metadata plus a marker key, so a replacement is seen
        // as the marker vanishing.
        DownloadHelper.getInstance(mApp).writeFile(local.toString().getBytes(), "skin_version.json");
        mHelper.setSkinDownload(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Nothing signals that a kept copy was not replaced, so the test just lets 1.5 s of wall
        // time pass before checking.
        long end = System.currentTimeMillis() + 1500;
        TestWait.until("settled", () -> System.currentTimeMillis() > end);
        assertTrue(DownloadHelper.getInstance(mApp).loadLocalVersion("skin_version.json").has("marker"));
        assertFalse(mHelper.getSkinDownload());

        // a newer "updated", then a newer "id" with an older "updated", replace it
        for (JSONObject server : new JSONObject[] {serverSkin().put("updated", local.getLong("updated") + 1),
                serverSkin().put("id", local.getLong("id") + 1).put("updated", 1)}) {
            DownloadHelper.getInstance(mApp).writeFile(local.toString().getBytes(), "skin_version.json");
            write("api/v1/skin/version.json", server.toString());
            Robolectric.buildActivity(MainActivity.class).setup();
            TestWait.until("newer meta kept", () -> mHelper.getSkinDownload()
                    && !DownloadHelper.getInstance(mApp).loadLocalVersion("skin_version.json").has("marker"));
            // Reset so the next round's wait sees the flag set anew.
            mHelper.setSkinDownload(false);
        }
    }

    @Test
    public void changedAppVersionClearsCachedJson() throws Exception {
        // Differs from the app's 1.0.0, which triggers clearing the cached JSON at start-up.
        mHelper.setLastAppVersionCheck("0.9.0");
        DownloadHelper helper = DownloadHelper.getInstance(mApp);
        helper.writeFile("{}".getBytes(), "main_version.json");
        helper.writeFile("{}".getBytes(), "current.json");
        // id 99 and a far-future updated would beat the server's id 1 in a comparison, so finding
        // id 1 afterwards proves the file was dropped and fetched again rather than compared.
        helper.writeFile("{\"id\":99,\"updated\":9999999999,\"images\":[]}".getBytes(), "skin_version.json");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Checked right after setup, with no wait, so these two files are deleted synchronously
        // during creation.
        assertNull(helper.loadLocalVersion("main_version.json"));
        assertNull(helper.loadLocalVersion("current.json"));
        // The stored check value is moved to the current app version.
        assertEquals("1.0.0", mHelper.getLastAppVersionCheck());
        TestWait.until("skin meta fetched again", () -> helper.loadLocalVersion("skin_version.json") != null
                && helper.loadLocalVersion("skin_version.json").optLong("id") == 1);
    }

    @Test
    public void youtubeRowOpensServerUrl() throws Exception {
        String url = "https://www.youtube.com/watch?v=fromStubServer";
        write("api/v1/app/setting.json", new JSONObject(new String(Files.readAllBytes(
                new File(mServer.root(), "api/v1/app/setting.json").toPath()), StandardCharsets.UTF_8))
                .put("youtubeUrl", url).toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestWait.until("service bound", () -> bound() == 1);
        ListView menu = main.findViewById(R.id.left_listview);
        // Row 0 is the connect row; it starts a screen for a result.
        menu.performItemClick(null, 0, 0);
        Intent connect = shadowOf(main).getNextStartedActivityForResult().intent;
        // SplashActivity is also started for a result at launch, so those entries are skipped to
        // reach the connect request.
        while (connect.getComponent().getClassName().endsWith("SplashActivity")) {
            connect = shadowOf(main).getNextStartedActivityForResult().intent;
        }
        // Reporting RESULT_OK as if connected makes MainActivity fetch the app settings, which
        // stores the server's youtubeUrl.
        shadowOf(main).receiveResult(connect, Activity.RESULT_OK, null);
        TestWait.until("app settings stored", () -> url.equals(mHelper.getYoutubeUrl()));

        // Row 4 opens the stored URL in a view intent aimed at the package asserted below.
        menu.performItemClick(null, 4, 0);
        Intent youtube = nextStarted(main, Intent.ACTION_VIEW);
        assertEquals(url, youtube.getDataString());
        assertEquals("com.google.android.youtube", youtube.getPackage());
    }
}
