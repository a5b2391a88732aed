/*
 * Displays the seat kept in GeneralHelper, read once in onCreate, with a back action that closes
 * the screen.
 */
package com.gallavik.lightstick.wannaone.Place;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.Base.BaseActivity;
import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.R;
import com.gallavik.lightstick.wannaone.Stadium.StadiumActivity;

/**
 * Shows the seat registered on the stick. MainActivity opens it with "hasBarcode" when a seat is
 * kept.
 */
public class PlaceResultActivity extends BaseActivity {

    private String TAG = PlaceResultActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_place_result);

        // hasBarcode is only logged; the screen shows the same fields with or without it.
        Log.d(TAG, "hasBarcode : " + getIntent().getBooleanExtra("hasBarcode", false));
        // The kept pick is read rather than passed in, so a seat must have been kept earlier, as
        // PlaceConfirmActivity does on the stick's success reply.
        StadiumActivity.ConcertAllData concertAllData = GeneralHelper.getInstance(this).getConcertAllData();
        ((TextView) findViewById(R.id.place_name_view)).setText(concertAllData.getName());
        ((TextView) findViewById(R.id.place_date_view)).setText(concertAllData.getDate());
        ((TextView) findViewById(R.id.place_zone_view)).setText(concertAllData.getZone());
        ((TextView) findViewById(R.id.place_row_view)).setText(concertAllData.getRow());
        ((TextView) findViewById(R.id.place_seat_view)).setText(concertAllData.getSeat());
    }

    public void doBack(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the same exit animation as the other seat screens after every finish.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }
}
