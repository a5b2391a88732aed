/*
 * Shows the pending pick and, on confirm, writes it to the stick in two steps through broadcasts
 * and the bound BLEService. doConfirm broadcasts the seat indexes, then after WAIT_PERIOD
 * sendInteractiveData writes the control frame with leService. leService is set by
 * onServiceConnected once the binding made in onCreate completes. The stick's reply arrives as an
 * ACTION_ADD_INTERACTIVE_DATA broadcast. interactiveDataReceiver keeps the pick on success, or
 * shows a popup and leaves the screen open to try again.
 */
package com.gallavik.lightstick.wannaone.Place;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.Base.BaseActivity;
import com.gallavik.lightstick.wannaone.Common.Service.BLEService;
import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.R;
import com.gallavik.lightstick.wannaone.Stadium.StadiumActivity;

/**
 * Shows the pick handed over by StadiumActivity.doDone (or PlaceActivity). Confirming writes the
 * seat (ACTION_ADD_SEAT, which MainActivity turns into the C1 frame) and then the control data as
 * the C5 frame. The stick's reply to C5 keeps the pick as the registered seat and ends RESULT_OK.
 */
public class PlaceConfirmActivity extends BaseActivity {

    private String TAG = PlaceConfirmActivity.class.getSimpleName();

    /**
     * Milliseconds between the seat broadcast and the control frame.
     */
    private static final long WAIT_PERIOD = 300;

    private BLEService leService;
    private Handler mHandler;
    private StadiumActivity.ConcertAllData mConcertAllData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_place_confirm);

        mHandler = new Handler();
        // Reads the pick stored just before this screen started; it must not be null, since the
        // views below read it at once.
        mConcertAllData = GeneralHelper.getInstance(this).getExtraConcertAllData();
        Log.d(TAG, "mConcertAllData = " + mConcertAllData);

        ((TextView) findViewById(R.id.place_name_view)).setText(mConcertAllData.getName());
        ((TextView) findViewById(R.id.place_date_view)).setText(mConcertAllData.getDate());
        ((TextView) findViewById(R.id.place_zone_view)).setText(mConcertAllData.getZone());
        ((TextView) findViewById(R.id.place_row_view)).setText(mConcertAllData.getRow());
        ((TextView) findViewById(R.id.place_seat_view)).setText(mConcertAllData.getSeat());

        bindService(new Intent(this, BLEService.class), serviceConnection, BIND_AUTO_CREATE);
        registerAppReceiver(interactiveDataReceiver, new IntentFilter("com.isung.example.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA"));
    }

    @Override
    protected void onDestroy() {
        // Releases both the receiver and the binding, matching the two registrations in onCreate.
        unregisterReceiver(interactiveDataReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            leService = ((BLEService.LocalBinder) service).getService();
            Log.d(TAG, "Service Connected, PlaceConfirmActivity");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            leService = null;
        }
    };

    /**
     * The stick answers the C5 write with its flag first: "1" means it took the data.
     */
    private final BroadcastReceiver interactiveDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String interactiveData = intent.getStringExtra("BLE_ADD_INTERACTIVE_DATA");
            Log.d(TAG, "ACTION_ADD_INTERACTIVE_DATA : " + interactiveData);
            // Only the first space-separated token counts, so "1 05" is success and "0 05" is a
            // failure.
            if (TextUtils.equals(interactiveData.split(" ")[0], "1")) {
                // setConcertAllData keeps the pick as the registered seat, and HelperRulesTest
                // shows it also appends the date index to the control data.
                GeneralHelper.getInstance(PlaceConfirmActivity.this).setConcertAllData(mConcertAllData);
                PlaceConfirmActivity.this.setResult(RESULT_OK);
                finish();
            } else {
                createPopup(PlaceConfirmActivity.this, R.drawable.popup_img03, getString(R.string.kSTRING_PLACE_WRITE_FAILED));
            }
        }
    };

    public void doConfirm(View view) {
        Intent seat = new Intent("com.isung.example.ble.scan0000.ACTION_ADD_SEAT");
        // Indexes, not names, go to the stick, and the zone index travels under "sector".
        seat.putExtra("sector", mConcertAllData.getZoneIndex());
        seat.putExtra("row", mConcertAllData.getRowIndex());
        seat.putExtra("seat", mConcertAllData.getSeatIndex());
        sendBroadcast(seat);

        // The C5 frame follows the C1 frame after WAIT_PERIOD, as MainActivity spaces its writes.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendInteractiveData();
            }
        }, WAIT_PERIOD);
    }

    /**
     * FF C5 0C, the 12 control values (11 from the seat file and the date index), FF. Empty
     * control data writes zeros.
     */
    private void sendInteractiveData() {
        // 0x10 is 16 bytes: 3 header bytes, 12 values at offsets 3 to 14, and the trailing 0xFF at
        // offset 15.
        final byte[] value = new byte[0x10];
        value[0] = (byte) 0xff;
        value[1] = (byte) 0xC5;
        value[2] = (byte) 0x0C;
        String controlData = mConcertAllData.getControlData();
        if (!TextUtils.isEmpty(controlData)) {
            String[] values = controlData.split(",");
            // Needs at least 12 comma-separated integers, and any extra values are ignored. The
            // cast keeps the low 8 bits, so 200 is written as 0xC8.
            for (int i = 0; i < 12; i++) {
                value[3 + i] = (byte) Integer.parseInt(values[i].trim());
            }
        }
        value[15] = (byte) 0xff;
        Log.d(TAG, "C5 controlData : " + controlData);
        leService.writeRXCharacteristic(value);
    }

    public void doBack(View view) {
        // PlaceActivity ignores a non-OK result, so backing out here keeps it open.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }
}
