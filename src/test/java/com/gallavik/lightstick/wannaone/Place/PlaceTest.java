/*
 * Robolectric tests for the seat flow: after MainActivity connects to the kept stick it checks the
 * server's settings and seat file, then clears the stick, reads it back or writes it; the stadium
 * pickers, the confirm, result and QR screens, and the alert shown when there is no seat file are
 * also covered. Each test starts from the server's default files and a kept stick address, and
 * some tests rewrite setting.json first. connect() builds MainActivity and waits for the stick;
 * open() then goes through the menu's place row to whichever screen MainActivity starts.
 * Assertions read the frames the stick received, the values GeneralHelper stored and the text of
 * the latest popup or alert.
 */
package com.gallavik.lightstick.wannaone.Place;

import static com.gallavik.lightstick.wannaone.TestScreens.connectKeptStick;
import static com.gallavik.lightstick.wannaone.TestScreens.popupText;
import static com.gallavik.lightstick.wannaone.TestScreens.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.Main.MainActivity;
import com.gallavik.lightstick.wannaone.R;
import com.gallavik.lightstick.wannaone.Stadium.StadiumActivity;
import com.gallavik.lightstick.wannaone.TestServer;
import com.gallavik.lightstick.wannaone.TestWait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.LightStick;
import stubs.StubServer;

/** Issue 5: the seat file, the pickers, confirm, result, QR path and the check after connecting. */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest {

    private static final String SETTING = "api/v1/app/setting.json";
    /**
     * The exact frame the tests look for when the stick has been cleared.
     */
    private static final String ZEROS = "FF C5 0C 00 00 00 00 00 00 00 00 00 00 00 00 FF";

    private StubServer mServer;
    private LightStick mStick;
    private GeneralHelper mHelper;
    /**
     * Kept so open() can pause MainActivity once the next screen is built.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() {
        // spinners select as on a device (through layout), not at once on every setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        mServer = TestServer.start();
        mStick = LightStick.install();
        mHelper = GeneralHelper.from(RuntimeEnvironment.getApplication());
        // A kept address means every connect() goes straight to the stick without scanning.
        mHelper.setLastDevice(LightStick.ADDRESS);
    }

    @After
    public void tearDown() {
        // Cleared so later tests in the same JVM get the default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    // ---- jobs 1 + 2 + 5 (new seat file): connect, pick through the pickers, confirm ----
    @Test
    public void newSeatFileThenPickAndConfirm() throws Exception {
        MainActivity main = connect();
        TestWait.until("stick cleared", () -> step() && ShadowAlertDialog.getLatestAlertDialog() != null);
        // The downloaded seat file is saved as current.json, and its version and the server's
        // youtube URL are stored.
        assertTrue(new File(main.getFilesDir(), "current.json").isFile());
        assertEquals("1", mHelper.getSeatFileVersion());
        assertEquals("https://www.youtube.com/watch?v=lightstick", mHelper.getYoutubeUrl());
        assertTrue(mStick.frames().contains(ZEROS));
        assertEquals(main.getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_NEW_JSON_SUCCESS), lastAlert());

        StadiumActivity stadium = open(main, StadiumActivity.class);
        Spinner date = stadium.findViewById(R.id.edit_concert_date);
        // Three date entries; position 1 is a 2018 date and position 2 a 2099 date.
        assertEquals(3, date.getAdapter().getCount());
        // With no date picked, Done asks for a date first.
        stadium.findViewById(R.id.place_direct_donebutton).performClick();
        assertEquals(stadium.getString(R.string.kSTRING_STADIUM_SELECT_DATE), lastPopup(stadium));
        select(date, 1); // 2018: past
        assertEquals(stadium.getString(R.string.kSTRING_TICKET_DATE_LATE_FAILED), lastPopup(stadium));
        select(date, 2);
        stadium.findViewById(R.id.place_direct_donebutton).performClick();
        // A valid date alone is still refused.
        assertEquals(stadium.getString(R.string.kSTRING_DIRECT_FAILED), lastPopup(stadium));

        // a zone whose row is keyed 0 and has no seats: row and seat pickers hidden
        select(stadium.findViewById(R.id.edit_section), 2);
        assertEquals(View.INVISIBLE, stadium.findViewById(R.id.row_layout).getVisibility());
        assertEquals(View.INVISIBLE, stadium.findViewById(R.id.seat_layout).getVisibility());
        // back to a zone with rows and seats: an unpicked seat is refused
        select(stadium.findViewById(R.id.edit_section), 1);
        select(stadium.findViewById(R.id.edit_row), 2);
        stadium.findViewById(R.id.place_direct_donebutton).performClick();
        // Zone and row picked without a seat is refused too.
        assertEquals(stadium.getString(R.string.kSTRING_DIRECT_FAILED), lastPopup(stadium));
        select(stadium.findViewById(R.id.edit_seat), 1);
        stadium.findViewById(R.id.place_direct_donebutton).performClick();

        ShadowActivity.IntentForResult next = shadowOf(stadium).getNextStartedActivityForResult();
        assertEquals(PlaceConfirmActivity.class.getName(), next.intent.getComponent().getClassName());
        ActivityController<PlaceConfirmActivity> confirm = Robolectric.buildActivity(PlaceConfirmActivity.class, next.intent).setup();
        // The confirm screen shows the zone and seat name chosen by the pickers.
        assertEquals("Floor A", ((TextView) confirm.get().findViewById(R.id.place_zone_view)).getText().toString());
        assertEquals("1201", ((TextView) confirm.get().findViewById(R.id.place_seat_view)).getText().toString());
        confirm.get().findViewById(R.id.place_confirm_button).performClick();
        TestWait.until("confirm ends", () -> step() && confirm.get().isFinishing());

        // Confirming writes two frames to the stick, stores the control data as the
        // comma-separated list asserted below, and keeps the concert date.
        assertTrue(mStick.frames().contains("FF C1 04 01 02 0C 01 FF"));
        assertTrue(mStick.frames().contains("FF C5 0C 01 02 C8 D2 DC E6 F0 FA 00 05 09 02 FF"));
        assertEquals(Activity.RESULT_OK, shadowOf(confirm.get()).getResultCode());
        assertEquals("1,2,200,210,220,230,240,250,0,5,9,2", mHelper.getConcertAllData().getControlData());
        assertEquals("2099-08-18 18:00", mHelper.getConcertDate());
        // The stadium screen ends with RESULT_OK once the confirm screen reports success.
        shadowOf(stadium).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(stadium.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(stadium).getResultCode());
    }

    // ---- job 2: cancel keeps nothing ----
    @Test
    public void confirmCancelKeepsNothing() {
        StadiumActivity.ConcertAllData pick = pick("2099-08-18 18:00", "Floor A", 1, "1", 1, "1", 1, "1,1,1,1,1,1,1,1,1,1,1");
        // Placed as extra data, which PlaceConfirmActivity reads, since it is built with no
        // intent.
        mHelper.putExtraConcertAllData(pick);
        PlaceConfirmActivity confirm = Robolectric.buildActivity(PlaceConfirmActivity.class).setup().get();
        confirm.onBackPressed();
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
        // Cancelling stores no concert date.
        assertEquals("", mHelper.getConcertDate());
    }

    // ---- job 3 + job 5 (same version, mismatch): registered seat -> result screen ----
    @Test
    public void sameVersionMismatchAndRegisteredSeat() throws Exception {
        // The kept version already matches the server's, so the seat file is not downloaded again
        // and the stick is read back instead.
        mHelper.setSeatFileVersion("1");
        mHelper.setConcertAllData(pick("2099-08-18 18:00", "Floor A", 1, "2", 2, "1201", 1201, "1,2,3,4,5,6,7,8,9,10,11"));
        // The stick reports 7 where the registered control data has 1, a mismatch.
        mStick.interactive[0] = 7;
        MainActivity main = connect();
        TestWait.until("stick read back", () -> step() && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(mStick.frames().contains("FF C6 00 FF"));
        // A mismatch is reported, and the stick is not cleared.
        assertFalse(mStick.frames().contains(ZEROS));
        assertEquals(main.getString(R.string.kSTRING_ALERT_DIFFERENT_INTERACTIVIE_DATA), lastAlert());

        PlaceResultActivity result = open(main, PlaceResultActivity.class);
        // The result screen for a registered seat gets hasBarcode set and shows the stored seat
        // and date.
        assertTrue(result.getIntent().getBooleanExtra("hasBarcode", false));
        assertEquals("1201", ((TextView) result.findViewById(R.id.place_seat_view)).getText().toString());
        assertEquals("2099-08-18 18:00", ((TextView) result.findViewById(R.id.place_date_view)).getText().toString());
    }

    // ---- job 5: same version, registered date past -> stick cleared ----
    @Test
    public void pastDateClearsStick() {
        mHelper.setSeatFileVersion("1");
        mHelper.setConcertAllData(pick("2018-08-17 19:00", "Floor A", 1, "1", 1, "1", 1, "1,1,10,20,30,40,50,60,70,80,90"));
        // Index 3 holds 20, as the registered control data does.
        mStick.interactive[3] = 20;
        MainActivity main = connect();
        TestWait.until("stick cleared", () -> step() && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(mStick.frames().contains("FF C6 00 FF"));
        // Because the registered 2018 date is past, the stick is cleared and the stored date
        // dropped.
        assertTrue(mStick.frames().contains(ZEROS));
        assertEquals(main.getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_DEFAULT_WRITE_SUCCESS), lastAlert());
        assertEquals("", mHelper.getConcertDate());
    }

    // ---- job 5: server failure ----
    @Test
    public void serverFailurePopup() throws Exception {
        // a cut-off answer; a 404/500 with a text body reaches no handler MainActivity overrides
        Files.writeString(new File(mServer.root(), SETTING).toPath(), "{\"firmwareVersion\": ");
        MainActivity main = connect();
        String popup = lastPopup(main);
        // Either failure popup is accepted, since the cut-off settings can fail at either step.
        assertTrue(popup, main.getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED).equals(popup)
                || main.getString(R.string.kSTRING_ALERT_FAILED_FIRMWARE).equals(popup));
    }

    // ---- job 5: newer firmware on the server ----
    @Test
    public void newerFirmwareMustUpdate() throws Exception {
        setting("\"firmwareVersion\": \"1.0.0\"", "\"firmwareVersion\": \"9.0.0\"");
        MainActivity main = connect();
        TestWait.until("must-update popup", () -> main.getString(R.string.kSTRING_ALERT_FIRMWARE_NEED).equals(lastPopup(main)));
        // When the firmware must be updated first, no seat file is saved.
        assertFalse(new File(main.getFilesDir(), "current.json").isFile());
    }

    // ---- job 4: QR path ----
    @Test
    public void qrPath() throws Exception {
        // Turning on appUseQRcode makes the place row open PlaceActivity instead of going straight
        // to the stadium pickers.
        setting("\"appUseQRcode\": 0", "\"appUseQRcode\": 1");
        MainActivity main = connect();
        PlaceActivity place = open(main, PlaceActivity.class);

        place.findViewById(R.id.place_direct_button).performClick();
        assertEquals(StadiumActivity.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());

        place.findViewById(R.id.place_scan_button).performClick();
        Intent scan = shadowOf(place).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // A scan whose zone is not in the seat file is refused with a popup.
        shadowOf(place).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "2099-08-18 18:00|Nowhere||"));
        assertEquals(place.getString(R.string.kSTRING_PLACE_QR_FAILED), lastPopup(place));

        place.findViewById(R.id.place_scan_button).performClick();
        scan = shadowOf(place).getNextStartedActivity();
        shadowOf(place).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "2099-08-18 18:00|Standing B||"));
        Intent confirm = shadowOf(place).getNextStartedActivity();
        assertEquals(PlaceConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        StadiumActivity.ConcertAllData pick = mHelper.getExtraConcertAllData();
        // Standing B resolves to zone index 2 with row index 0, and its control data is built from
        // that zone.
        assertEquals(2, pick.getZoneIndex());
        assertEquals(0, pick.getRowIndex());
        assertEquals("2,0,3,3,3,3,3,3,3,3,3,2", pick.getControlData());
        shadowOf(place).receiveResult(confirm, Activity.RESULT_OK, null);
        // PlaceActivity finishes when the confirm screen returns RESULT_OK.
        assertTrue(place.isFinishing());
    }

    // ---- job 6: no seat file ----
    @Test
    public void noSeatFileAlertClosesStadium() {
        StadiumActivity stadium = Robolectric.buildActivity(StadiumActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Without current.json the stadium screen shows this alert at once.
        assertEquals(stadium.getString(R.string.kSTRING_DOWN_CONCERT_SEATS_FAIL), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper must run before the finish triggered by the positive button takes effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stadium.isFinishing());
    }

    private void setting(String from, String to) throws Exception {
        Path setting = new File(mServer.root(), SETTING).toPath();
        // Literal text replacement: if the text is not in the file, the file is written back
        // unchanged.
        Files.writeString(setting, Files.readString(setting).replace(from, to));
    }

    private MainActivity connect() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        return connectKeptStick(mMain);
    }

    /** Opens the side menu's place row and builds the screen it starts. */
    private <T extends Activity> T open(MainActivity main, Class<T> type) {
        // Drops earlier intents so the one read next comes from this click.
        shadowOf(main).clearNextStartedActivities();
        ListView menu = main.findViewById(R.id.left_listview);
        // Position 3 is the place row.
        menu.performItemClick(null, 3, 3);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Pausing MainActivity mirrors it going to the background as the new screen opens.
        mMain.pause();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void select(Spinner spinner, int position) {
        // With real spinner selection on, the choice only lands after step() runs.
        spinner.setSelection(position);
        step();
    }

    private static String lastPopup(Activity activity) {
        step();
        return popupText(activity);
    }

    private static String lastAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Fails with a message instead of a NullPointerException when no alert was shown.
        assertNotNull("no alert", alert);
        return shadowOf(alert).getMessage().toString();
    }

    private static StadiumActivity.ConcertAllData pick(String date, String zone, int zoneIndex, String row, int rowIndex,
                                                       String seat, int seatIndex, String controlData) {
        StadiumActivity.ConcertAllData data = new StadiumActivity.ConcertAllData();
        data.setName("Example Stadium Concert");
        data.setDate(date);
        // The date index is always 2 here, whatever date string is passed.
        data.setDateIndex(2);
        data.setZone(zone);
        data.setZoneIndex(zoneIndex);
        data.setRow(row);
        data.setRowIndex(rowIndex);
        data.setSeat(seat);
        data.setSeatIndex(seatIndex);
        data.setControlData(controlData);
        return data;
    }
}
