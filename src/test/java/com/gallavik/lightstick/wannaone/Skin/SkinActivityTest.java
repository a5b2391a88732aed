/*
 * Drives MainActivity, SkinActivity and QnAActivity under Robolectric with native graphics,
 * against the shared stub server, and checks skin downloads, paging, the chosen skin and the
 * backgrounds drawn from it. Screens are opened by clicking the main screen's left list and
 * building the activity from the intent that click started. GeneralHelper, got from the
 * application, carries the skin-download flag and the chosen skin index between the screens and
 * the test. TestWait runs the main looper until work on other threads shows up in views or files.
 */
package com.gallavik.lightstick.wannaone.Skin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.Main.MainActivity;
import com.gallavik.lightstick.wannaone.QnA.QnAActivity;
import com.gallavik.lightstick.wannaone.R;
import com.gallavik.lightstick.wannaone.TestServer;
import com.gallavik.lightstick.wannaone.TestWait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.LightStick;
import stubs.StubServer;

/** The skin screen (issue 6) and the FAQ screen's background, against the stub server's skin meta and images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinActivityTest {

    /**
     * Takes started intents off the activity's queue, skipping ones for other screens, until one
     * names the given class; when the queue runs out getNextStartedActivity gives null and the
     * test stops with a NullPointerException.
     */
    private static Intent next(Activity activity, Class<?> screen) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!screen.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /**
     * Searches the view tree depth first and clicks every Button whose text matches, not only the
     * first; after each click it runs 60 frames of 16 ms, about one second, drawing the whole
     * window each frame.
     */
    private static void press(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
            root.performClick();
            // the host draws no frames; draw them here so the pager's smooth scroll runs to its end
            View decor = root.getRootView();
            // The window must already be laid out, since a zero width or height makes createBitmap
            // throw.
            Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
            for (int frame = 0; frame < 60; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                decor.draw(canvas);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                press(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /** Waits until the image loader has put the downloaded file of that colour in the view. */
    private static void waitColour(String what, ImageView view, int colour) {
        // Only a BitmapDrawable counts, and only its top-left pixel is compared, so a placeholder
        // of another type or colour keeps the wait going.
        TestWait.until(what, () -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) == colour);
    }

    @Test
    public void skinScreenDownloadsImagesPagesAroundAndKeepsChoice() throws Exception {
        StubServer server = TestServer.start();
        LightStick.install();
        Application app = RuntimeEnvironment.getApplication();
        GeneralHelper helper = GeneralHelper.from(app);
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // Waits for the skin-download flag to turn true after the main screen starts; the image
        // wait below needs it false again.
        TestWait.until("skin meta downloaded", helper::getSkinDownload);

        ((ListView) main.findViewById(R.id.left_listview)).performItemClick(null, 1, 0);
        // Pausing and stopping main here lets it be restarted and resumed later, as when the skin
        // screen closes.
        mainController.pause().stop();
        SkinActivity skin = Robolectric.buildActivity(SkinActivity.class, next(main, SkinActivity.class)).setup().get();
        TextView progress = skin.findViewById(R.id.skin_progresstitleview);
        // Done means the label reads "11 / 11" and the flag is false again.
        TestWait.until("images downloaded", () -> "11 / 11".contentEquals(progress.getText()) && !helper.getSkinDownload());
        for (int i = 1; i <= 11; i++) {
            // Two digits, so i = 5 compares member05.png on the server with skin_profile_05.png in
            // the app's files.
            String n = String.format("%02d", i);
            assertArrayEquals(Files.readAllBytes(new File(server.root(), "downloads/memberskin/profile/member" + n + ".png").toPath()),
                    Files.readAllBytes(new File(app.getFilesDir(), "skin_profile_" + n + ".png").toPath()));
            assertArrayEquals(Files.readAllBytes(new File(server.root(), "downloads/memberskin/background/member" + n + ".png").toPath()),
                    Files.readAllBytes(new File(app.getFilesDir(), "skin_background_" + n + ".png").toPath()));
        }

        ViewPager pager = skin.findViewById(R.id.viewpager);
        TestWait.until("pager shown", () -> pager.getAdapter() != null);
        assertEquals(14, pager.getAdapter().getCount());
        // The pager holds 14 pages and opens on item 1; "<" from 1 lands on 12 and ">" from 12
        // returns to 1, so both ends wrap; two ">" presses then reach 3.
        assertEquals(1, pager.getCurrentItem());
        View root = skin.getWindow().getDecorView();
        press(root, "<");
        assertEquals(12, pager.getCurrentItem());
        press(root, ">");
        assertEquals(1, pager.getCurrentItem());
        press(root, ">");
        press(root, ">");
        assertEquals(3, pager.getCurrentItem());
        skin.findViewById(R.id.skin_donebutton).performClick();
        // Done stores the current item, 3, as the skin index and finishes the screen.
        assertEquals(3, helper.getCurrentSkinIdx());
        assertTrue(skin.isFinishing());

        mainController.restart().resume();
        byte[] png = Files.readAllBytes(new File(server.root(), "downloads/memberskin/background/member03.png").toPath());
        // The expected colour is the top-left pixel of the server's member03.png.
        int colour = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
        waitColour("main background of skin 3", main.findViewById(R.id.main_bg_imageview), colour);

        ((ListView) main.findViewById(R.id.left_listview)).performItemClick(null, 6, 0);
        // List item 6 opens the FAQ screen; main stays resumed this time.
        QnAActivity qna = Robolectric.buildActivity(QnAActivity.class, next(main, QnAActivity.class)).setup().get();
        assertEquals("app version : 1.0.0", ((TextView) qna.findViewById(R.id.qna_version)).getText().toString());
        assertEquals(qna.getString(R.string.kSTRING_QNA_TITLE), ((TextView) qna.findViewById(R.id.qna_titleview)).getText().toString());
        waitColour("FAQ background of skin 3", qna.findViewById(R.id.qna_bg_imageview), colour);
    }

    @Test
    public void failedImageDownloadIsTriedAgainOnTheNextVisit() throws Exception {
        StubServer server = TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        GeneralHelper helper = GeneralHelper.from(app);
        // Puts the server's version.json in the files dir as skin_version.json and sets the flag,
        // instead of letting MainActivity fetch them.
        Files.copy(new File(server.root(), "api/v1/skin/version.json").toPath(), new File(app.getFilesDir(), "skin_version.json").toPath());
        // With member05.png gone from the server copy, that one profile download fails.
        new File(server.root(), "downloads/memberskin/profile/member05.png").delete();
        helper.setSkinDownload(true);
        SkinActivity first = Robolectric.buildActivity(SkinActivity.class).setup().get();
        TestWait.until("pager shown", () -> ((ViewPager) first.findViewById(R.id.viewpager)).getAdapter() != null);
        assertFalse(new File(app.getFilesDir(), "skin_profile_05.png").exists());

        // Starting again re-copies the example folder, bringing member05.png back, so the next
        // visit must fetch it and clear the flag.
        TestServer.start();
        Robolectric.buildActivity(SkinActivity.class).setup();
        TestWait.until("images downloaded", () -> new File(app.getFilesDir(), "skin_profile_05.png").exists() && !helper.getSkinDownload());
    }

    @Test
    public void faqBackgroundBundledWithoutSkinMeta() {
        Application app = RuntimeEnvironment.getApplication();
        for (int idx : new int[] {100, 5}) {
            GeneralHelper.from(app).setCurrentSkinIdx(idx);
            QnAActivity qna = Robolectric.buildActivity(QnAActivity.class).setup().get();
            Drawable bg = ((ImageView) qna.findViewById(R.id.qna_bg_imageview)).getDrawable();
            // Index 5 expects bg_default_play_green + 4 (5 - 1), which holds only while those
            // backgrounds' resource ids run on consecutively.
            assertEquals(idx == 100 ? R.drawable.bg_skin_image : R.drawable.bg_default_play_green + 4,
                    shadowOf(bg).getCreatedFromResId());
        }
        // Showing the FAQ background from a kept index must not set the skin-download flag.
        assertFalse(GeneralHelper.from(app).getSkinDownload());
    }
}
