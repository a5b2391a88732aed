/*
 * Checks GeneralHelper's date rules and kept seat on a fresh application, then checks that
 * DownloadHelper fails on a file the stub server lacks.
 */
package com.gallavik.lightstick.wannaone.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.gallavik.lightstick.wannaone.Base.Constants;
import com.gallavik.lightstick.wannaone.Stadium.StadiumActivity;
import com.gallavik.lightstick.wannaone.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The rules of the helpers that the screens lean on: past dates, the kept seat, failed downloads. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    @Test
    public void pastDatesAndKeptSeat() {
        GeneralHelper helper = GeneralHelper.from(RuntimeEnvironment.getApplication());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long day = 24L * 60 * 60 * 1000;
        // Yesterday with a time appended counts as past. Today does not, and text that is not a
        // date is not past either.
        assertTrue(helper.ticketValidData(format.format(new Date(System.currentTimeMillis() - day)) + " 19:00"));
        assertFalse(helper.ticketValidData(format.format(new Date())));
        assertFalse(helper.ticketValidData("Select a date"));
        // With no seat kept, the no-argument check is false and the kept date is empty.
        assertFalse(helper.ticketValidData());
        assertEquals("", helper.getConcertDate());

        StadiumActivity.ConcertAllData seat = new StadiumActivity.ConcertAllData();
        seat.setDate("2000-01-02");
        seat.setDateIndex(2);
        seat.setControlData("1,0,3");
        helper.setConcertAllData(seat);
        // Keeping the seat appends its date index 2 to the control data, so "1,0,3" becomes
        // "1,0,3,2". Since 2000-01-02 is past, the check now holds.
        assertEquals("1,0,3,2", helper.getConcertAllData().getControlData());
        assertEquals("2000-01-02", helper.getConcertDate());
        assertTrue(helper.ticketValidData());
    }

    @Test
    public void failedDownloadThrowsAndKeepsNoFile() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        try {
            DownloadHelper.getInstance(app).doDownload(Constants.DOWNLOAD_URL + "missing.json", "missing.json");
            fail("no exception for a missing file");
        } catch (Exception expected) {
            // The failed download must leave no partial file in the files directory.
            assertFalse(new File(app.getFilesDir(), "missing.json").exists());
        }
    }
}
