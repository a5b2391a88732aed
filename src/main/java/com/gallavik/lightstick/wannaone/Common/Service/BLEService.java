package com.gallavik.lightstick.wannaone.Common.Service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * 응원봉(light stick)과의 BLE 연결 서비스
 *
 * The stick offers one service with two characteristics: the app writes request frames to RX and
 * the stick notifies its reply frames on TX. Both kinds of frame read FF <cmd> <len> <len data
 * bytes> FF. Each reply is broadcast as the ACTION_* that MainActivity's receiver reads.
 */
public class BLEService extends Service {

    private String TAG = "BLEService";

    public static final UUID UUID_STICK_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UUID_RX_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UUID_TX_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String ACTION_GATT_CONNECTED = "com.isung.example.ble.scan0000.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.isung.example.ble.scan0000.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.isung.example.ble.scan0000.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.isung.example.ble.scan0000.ACTION_DATA_AVAILABLE";
    public static final String ACTION_BATTERY_RESIDUAL = "com.isung.example.ble.scan0000.ACTION_BATTERY_RESIDUAL";
    public static final String ACTION_FIRMWARE_VERSION = "com.isung.example.ble.scan0000.ACTION_FIRMWARE_VERSION";
    public static final String ACTION_REQUEST_SEAT = "com.isung.example.ble.scan0000.ACTION_REQUEST_SEAT";
    public static final String ACTION_ADD_INTERACTIVE_DATA = "com.isung.example.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA";
    public static final String ACTION_REQUEST_INTERACTIVE_DATA = "com.isung.example.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA";
    public static final String EXTRA_DATA = "BLE_DATA";

    private final IBinder mBinder = new LocalBinder();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private ICallback mCallback;

    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    public interface ICallback {
        void sendData(String string);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerCallback(ICallback callback) {
        mCallback = callback;
    }

    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.d(TAG, "Unable to get BluetoothManager");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Starts a GATT connection; the result comes as ACTION_GATT_CONNECTED, then
     * ACTION_GATT_SERVICES_DISCOVERED once notifications are on, or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.d(TAG, "BluetoothAdapter not initialized or no address");
            return false;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "invalid address : " + address);
            return false;
        }
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "connecting to " + address);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    public void writeRXCharacteristic(byte[] value) {
        if (mBluetoothGatt == null) {
            Log.d(TAG, "writeRXCharacteristic : not connected");
            return;
        }
        BluetoothGattService service = mBluetoothGatt.getService(UUID_STICK_SERVICE);
        BluetoothGattCharacteristic rxChar = service == null ? null : service.getCharacteristic(UUID_RX_CHAR);
        if (rxChar == null) {
            Log.d(TAG, "writeRXCharacteristic : no RX characteristic");
            return;
        }
        rxChar.setValue(value);
        boolean status = mBluetoothGatt.writeCharacteristic(rxChar);
        Log.d(TAG, "write " + toHex(value, 0, value.length) + " : " + status);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange status " + status + " state " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID_STICK_SERVICE);
            BluetoothGattCharacteristic txChar = service == null ? null : service.getCharacteristic(UUID_TX_CHAR);
            BluetoothGattDescriptor cccd = txChar == null ? null : txChar.getDescriptor(UUID_CCCD);
            // Not a light stick, or notifications refused: the link is dropped, which reports
            // ACTION_GATT_DISCONNECTED.
            if (status != BluetoothGatt.GATT_SUCCESS || cccd == null || !gatt.setCharacteristicNotification(txChar, true)) {
                Log.d(TAG, "light stick service not found, status " + status);
                gatt.disconnect();
                return;
            }
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (UUID_CCCD.equals(descriptor.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                } else {
                    gatt.disconnect();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (UUID_TX_CHAR.equals(characteristic.getUuid())) {
                handleReply(characteristic.getValue());
            }
        }
    };

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Turns a reply frame FF <cmd> <len> <data> FF into its broadcast: B2 battery (1 byte, sent as
     * hex text), B4 firmware version (3 bytes, "a.b.c"), C1 seat (sector, row, seat / 100,
     * seat % 100), C5 write result and C6 read back (the bytes in decimal, space separated).
     * Anything else goes out as ACTION_DATA_AVAILABLE with the frame in hex.
     */
    private void handleReply(byte[] data) {
        if (data == null) {
            return;
        }
        String hex = toHex(data, 0, data.length);
        Log.d(TAG, "reply " + hex);
        if (mCallback != null) {
            mCallback.sendData(hex);
        }
        int cmd = data.length >= 4 && (data[0] & 0xFF) == 0xFF ? data[1] & 0xFF : -1;
        int len = cmd < 0 ? 0 : data[2] & 0xFF;
        if (data.length < len + 4) {
            cmd = -1;
        }
        Intent intent;
        if (cmd == 0xB2 && len >= 1) {
            intent = new Intent(ACTION_BATTERY_RESIDUAL);
            intent.putExtra("BLE_BATTERY_RESIDUAL", String.format("%02X", data[3] & 0xFF));
        } else if (cmd == 0xB4 && len >= 3) {
            intent = new Intent(ACTION_FIRMWARE_VERSION);
            intent.putExtra("BLE_FIRMWARE_VERSION", (data[3] & 0xFF) + "." + (data[4] & 0xFF) + "." + (data[5] & 0xFF));
        } else if (cmd == 0xC1 && len >= 4) {
            intent = new Intent(ACTION_REQUEST_SEAT);
            intent.putExtra("BLE_REQUEST_SEAT", toHex(data, 3, len));
            intent.putExtra("SEAT_SECTOR", String.valueOf(data[3] & 0xFF));
            intent.putExtra("SEAT_ROW", String.valueOf(data[4] & 0xFF));
            intent.putExtra("SEAT_SEAT", String.valueOf((data[5] & 0xFF) * 100 + (data[6] & 0xFF)));
        } else if (cmd == 0xC5 && len >= 1) {
            intent = new Intent(ACTION_ADD_INTERACTIVE_DATA);
            intent.putExtra("BLE_ADD_INTERACTIVE_DATA", toDecimal(data, 3, len));
        } else if (cmd == 0xC6 && len >= 13) {
            intent = new Intent(ACTION_REQUEST_INTERACTIVE_DATA);
            intent.putExtra("BLE_REQUEST_INTERACTIVE_DATA", toDecimal(data, 3, len));
        } else {
            intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA, hex);
        }
        sendBroadcast(intent);
    }

    private static String toHex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    private static String toDecimal(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sb.append(i == offset ? "" : " ").append(data[i] & 0xFF);
        }
        return sb.toString();
    }
}
