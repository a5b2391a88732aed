package com.gallavik.lightstick.wannaone.Connect;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavik.lightstick.wannaone.Base.BaseActivity;
import com.gallavik.lightstick.wannaone.Common.Service.BLEService;
import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 응원봉 연결 activity
 *
 * Scans for light sticks (devices advertising the stick's service), lists them, and connects the
 * one the user picks through BLEService; with the extra REQUEST_DEVICE_ADDRESS it connects that
 * address at once. Once the stick's services are ready the address is kept as the last device and
 * the screen ends with RESULT_OK; back or a failed connection ends it with RESULT_CANCELED.
 */
public class ConnectActivity extends BaseActivity {

    private String TAG = "ConnectActivity";
    private static final int REQUEST_LOCATION = 1;

    private BLEService mService;
    private BluetoothLeScanner mScanner;
    private String mAddress;
    private ArrayList<String> mAddresses = new ArrayList<>();
    private ArrayAdapter<String> mListAdapter;
    private TextView mStateTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_connect);

        mStateTextView = findViewById(R.id.connect_state_textview);
        ImageView scanImageView = findViewById(R.id.connect_scan_imageview);
        scanImageView.setBackgroundResource(R.drawable.scan_animation);
        ((AnimationDrawable) scanImageView.getBackground()).start();

        mListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.connect_listview);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connectDevice(mAddresses.get(position));
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
        registerAppReceiver(gattUpdateReceiver, filter);
        bindService(new Intent(this, BLEService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        stopScan();
        unregisterReceiver(gattUpdateReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mService = ((BLEService.LocalBinder) service).getService();
            if (!mService.initialize()) {
                fail("Unable to initialize Bluetooth");
                return;
            }
            String address = getIntent().getStringExtra("REQUEST_DEVICE_ADDRESS");
            if (address != null) {
                connectDevice(address);
            } else {
                startScan();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connection this screen started counts.
            if (mAddress == null) {
                return;
            }
            if (BLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
                Log.d(TAG, "connected : " + mAddress);
                GeneralHelper.from(ConnectActivity.this).setLastDevice(mAddress);
                ConnectActivity.this.setResult(RESULT_OK);
                finish();
            } else if (BLEService.ACTION_GATT_DISCONNECTED.equals(intent.getAction())) {
                fail("disconnected : " + mAddress);
            }
        }
    };

    private void startScan() {
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mScanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (mScanner == null) {
            fail("Bluetooth is off");
            return;
        }
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BLEService.UUID_STICK_SERVICE)).build();
        mScanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
        mStateTextView.setText(R.string.kSTRING_CONNECT_SCANNING);
    }

    private void stopScan() {
        if (mScanner != null) {
            mScanner.stopScan(scanCallback);
            mScanner = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                fail("location permission denied");
            }
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice device = result.getDevice();
                    if (mAddresses.contains(device.getAddress())) {
                        return;
                    }
                    String name = device.getName() != null ? device.getName() : getString(R.string.kSTRING_CONNECT_UNKNOWN);
                    mAddresses.add(device.getAddress());
                    mListAdapter.add(name + "\n" + device.getAddress());
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            fail("scan failed : " + errorCode);
        }
    };

    private void connectDevice(String address) {
        stopScan();
        mAddress = address;
        mStateTextView.setText(R.string.kSTRING_CONNECT_CONNECTING);
        if (!mService.connect(address)) {
            fail("connect failed : " + address);
        }
    }

    private void fail(String reason) {
        Log.d(TAG, reason);
        Toast.makeText(this, R.string.kSTRING_CONNECT_FAILED, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    public void doBack(View view) {
        onBackPressed();
    }

    /**
     * Leaving while a connection is under way drops it.
     */
    @Override
    public void onBackPressed() {
        if (mService != null && mAddress != null) {
            mService.disconnect();
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
