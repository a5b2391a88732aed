/*
 * Turns a scanned ticket or a direct pick into a seat and passes it on to be confirmed. A scan
 * comes back in onActivityResult, and barcodeParse resolves its fields against the downloaded seat
 * file. A past date is refused, and the pick is stored in GeneralHelper for PlaceConfirmActivity
 * to read. The direct pick and the confirm screen both return under RESULT_PLACE, so an OK from
 * either one closes this screen with RESULT_OK.
 */
package com.gallavik.lightstick.wannaone.Place;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.gallavik.lightstick.wannaone.Base.BaseActivity;
import com.gallavik.lightstick.wannaone.Base.Constants;
import com.gallavik.lightstick.wannaone.Helper.DownloadHelper;
import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.R;
import com.gallavik.lightstick.wannaone.Stadium.StadiumActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Seat registration when the server's appUseQRcode is 1: the ticket's QR code is read by a scanner
 * app, or the seat is picked directly in StadiumActivity. The QR text is
 * "date|zone|row|seat" with the names of current.json; an empty zone or row takes the entry with
 * index 0, an empty seat is left out when the row has no seats.
 */
public class PlaceActivity extends BaseActivity {

    private String TAG = PlaceActivity.class.getSimpleName();

    private final int RESULT_SCAN = 1;
    private final int RESULT_PLACE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_place);
    }

    /**
     * Hands scanning to any installed app that answers the SCAN action. If there is none,
     * startActivityForResult throws ActivityNotFoundException and a popup shows instead.
     */
    public void doScan(View view) {
        Intent i = new Intent("com.google.zxing.client.android.SCAN");
        i.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            startActivityForResult(i, RESULT_SCAN);
        } catch (ActivityNotFoundException e) {
            createPopup(this, R.drawable.popup_img01, getString(R.string.kSTRING_PLACE_NO_SCANNER));
        }
    }

    public void doDirect(View view) {
        Intent i = new Intent(this, StadiumActivity.class);
        startActivityForResult(i, RESULT_PLACE);
    }

    public void doBack(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, pick or confirm returns here and changes nothing, so this screen stays
        // open.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == RESULT_PLACE) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == RESULT_SCAN) {
            String barcode = data.getStringExtra("SCAN_RESULT");
            Log.d(TAG, "SCAN_RESULT : " + barcode);
            StadiumActivity.ConcertAllData concertAllData = null;
            try {
                // A missing key in the seat file throws JSONException, which leaves concertAllData
                // null and ends in the same failure popup as an unknown field.
                concertAllData = barcodeParse(barcode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (concertAllData == null) {
                createPopup(this, R.drawable.popup_img03, getString(R.string.kSTRING_PLACE_QR_FAILED));
                return;
            }
            // ticketValidData returns true for a day already past (in HelperRulesTest, yesterday
            // gives true and today gives false), so an old ticket is refused here.
            if (GeneralHelper.getInstance(this).ticketValidData(concertAllData.getDate())) {
                createPopup(this, R.drawable.popup_img03, getString(R.string.kSTRING_TICKET_DATE_LATE_FAILED));
                return;
            }
            // The pick travels to PlaceConfirmActivity through GeneralHelper, not as an intent
            // extra.
            GeneralHelper.getInstance(this).putExtraConcertAllData(concertAllData);
            Intent i = new Intent(this, PlaceConfirmActivity.class);
            startActivityForResult(i, RESULT_PLACE);
        }
    }

    /**
     * Looks the QR fields up in current.json and builds the pick as StadiumActivity would. Returns
     * null when the file is missing or a field names nothing in it.
     */
    private StadiumActivity.ConcertAllData barcodeParse(String barcode) throws JSONException {
        // The limit -1 keeps trailing empty fields, so "D|A|3|" gives four fields with an empty
        // seat. Without it the trailing empty field would be dropped and the length check would
        // fail.
        String[] fields = barcode.split("\\|", -1);
        JSONObject json = DownloadHelper.getInstance(this).loadLocalVersion(Constants.CONCERT_JSON_NAME);
        if (fields.length != 4 || json == null) {
            return null;
        }
        ConcertJsonParser parser = new ConcertJsonParser();
        StadiumActivity.ConcertAllData concertAllData = new StadiumActivity.ConcertAllData();
        concertAllData.setName(parser.concertInfoParser(json).name);

        Integer dateIndex = parser.concertDateParser(json).date.get(fields[0]);
        ConcertJsonParser.SectionZoneData zones = parser.concertSectionZoneParser(json);
        // An empty zone field looks up the name of the zone with index 0. If no zone has index 0,
        // the lookup is by null, finds nothing, and the scan fails.
        ConcertJsonParser.ZoneData zone = zones.zoneIndex.get(fields[1].isEmpty() ? zones.zoneKeyMap.get(0) : fields[1]);
        if (dateIndex == null || zone == null) {
            return null;
        }
        ConcertJsonParser.SectionRowData rows = parser.concertSectionRowParser(zone.jsonArray);
        ConcertJsonParser.RowData row = rows.rowIndex.get(fields[2].isEmpty() ? rows.rowKeyMap.get(0) : fields[2]);
        if (row == null) {
            return null;
        }
        // The scanned texts are stored as they are, so a defaulted zone or row shows as empty
        // while its index comes from the entry that was found.
        concertAllData.setDate(fields[0]);
        concertAllData.setDateIndex(dateIndex);
        concertAllData.setZone(fields[1]);
        concertAllData.setZoneIndex(zone.index);
        concertAllData.setRow(fields[2]);
        concertAllData.setRowIndex(row.index);
        // The zone's default data is set first, and a seat with its own data replaces it below.
        concertAllData.setControlData(zone.defaultData);

        ConcertJsonParser.SectionSeatData seats = parser.concertSectionSeatParser(row.jsonArray);
        // Only rows that list seats need a seat field. For those rows, a seat field that names no
        // seat fails the scan.
        if (seats.seatKeyMap.size() > 0) {
            ConcertJsonParser.SeatData seat = seats.seatData.get(fields[3]);
            if (seat == null) {
                return null;
            }
            concertAllData.setSeat(fields[3]);
            concertAllData.setSeatIndex(seat.index);
            // seat data "0" means the zone's default control data applies
            if (!TextUtils.equals(seat.data, "0")) {
                concertAllData.setControlData(seat.data);
            }
        }
        Log.d(TAG, "barcodeParse : " + concertAllData);
        return concertAllData;
    }
}
