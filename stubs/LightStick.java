/*
 * Stand-in for the concert light stick: a Bluetooth LE peripheral built on Robolectric's Bluetooth
 * shadows (ShadowBluetoothAdapter, ShadowBluetoothLeScanner, ShadowBluetoothDevice,
 * ShadowBluetoothGatt). It advertises the stick's service to BLE scans, accepts a GATT connection,
 * offers the service (write characteristic RX, notify characteristic TX), records every frame the
 * app writes and answers each one from its own state on TX, once the app has turned notifications
 * on.
 *
 * Usage in a Robolectric test (before launching any activity that binds BLEService):
 *
 *     LightStick stick = LightStick.install();   // Bluetooth on, stick advertising, BLEService bindable
 *     stick.firmwareVersion = "1.2.0";           // state used in the replies (see the fields)
 *     ... launch MainActivity / ConnectActivity, connect to LightStick.ADDRESS ...
 *     assertTrue(stick.frames().contains("FF B4 00 FF"));   // frames written, as hex, in order
 *     stick.written();                            // the same, raw bytes as written (20-byte buffers)
 *
 * install() also stands in for the Android host: bindService(new Intent(ctx, BLEService.class))
 * hands out one real BLEService to every caller, as one process would.
 *
 * Frames, both ways: FF <cmd> <len> <len data bytes> FF. Replies:
 *   B2 00           -> B2 01 <battery>
 *   B4 00           -> B4 03 <a> <b> <c>                  (firmwareVersion "a.b.c")
 *   C1 04 s r hi lo -> C1 04 s r hi lo                    (seat kept: sector, row, seat = hi*100+lo)
 *   C5 0C v1..v12   -> C5 01 <flag>                       (values kept only when flag is 1)
 *   C6 00           -> C6 0D <flag> v1..v12
 *   any other cmd   -> <cmd> 00                           (acknowledged, no data)
 * A malformed frame gets no reply.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.gallavik.lightstick.wannaone.Common.Service.BLEService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class LightStick {

    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public static final String NAME = "LIGHTSTICK";

    /** Answered to B4, "a.b.c". */
    public String firmwareVersion = "1.0.0";
    /** Answered to B2 (0..255; the app shows it as a number read from hex). */
    public int battery = 0x5A;
    /** Answered to C5 and first in the C6 reply: 1 = the stick holds interactive data / took the write. */
    public int flag = 1;
    /** The 12 interactive values, set by C5 and answered to C6. */
    public final int[] interactive = new int[12];
    /** The seat last written with C1. */
    public int sector, row, seat;

    private final List<byte[]> mWritten = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mTx;
    private boolean mNotifying;

    public static LightStick install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BLEService service = Robolectric.setupService(BLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEService.class),
                new ComponentName(app, BLEService.class), service.onBind(null));
        return new LightStick(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
    }

    private LightStick(BluetoothAdapter adapter) {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, 0));
    }

    /** Every frame the app wrote, as raw bytes. */
    public List<byte[]> written() {
        return mWritten;
    }

    /** Every frame the app wrote, as hex ("FF B2 00 FF"), cut at its end byte when well formed. */
    public List<String> frames() {
        List<String> frames = new ArrayList<>();
        for (byte[] w : mWritten) {
            int n = w.length >= 4 && w.length >= (w[2] & 0xFF) + 4 ? (w[2] & 0xFF) + 4 : w.length;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                sb.append(i == 0 ? "" : " ").append(String.format("%02X", w[i] & 0xFF));
            }
            frames.add(sb.toString());
        }
        return frames;
    }

    /** True while the app holds a GATT connection to the stick. */
    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    private byte[] advertisement() {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(BLEService.UUID_STICK_SERVICE.getLeastSignificantBits());
        uuid.putLong(BLEService.UUID_STICK_SERVICE.getMostSignificantBits());
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /** A new GATT client: offer the service and complete the connection a moment later. */
    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BLEService.UUID_STICK_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BLEService.UUID_RX_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BLEService.UUID_TX_CHAR,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(BLEService.UUID_CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);

        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(tx);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
        mGatt = gatt;
        mTx = tx;
        mNotifying = false;
        mHandler.post(() -> shadowGatt.notifyConnection(ADDRESS));
    }

    /** Sits between the shadow GATT and the app's callback: sees the writes, passes everything on. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        Link(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (BLEService.UUID_CCCD.equals(descriptor.getUuid())) {
                mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            mWritten.add(frame);
            mApp.onCharacteristicWrite(gatt, characteristic, status);
            final byte[] reply = answer(frame);
            if (reply == null || !mNotifying) {
                return;
            }
            mHandler.post(() -> {
                if (gatt == mGatt && shadowOf(gatt).isConnected()) {
                    mTx.setValue(reply);
                    mApp.onCharacteristicChanged(gatt, mTx, reply);
                }
            });
        }
    }

    private byte[] answer(byte[] f) {
        if (f.length < 4 || (f[0] & 0xFF) != 0xFF) {
            return null;
        }
        int cmd = f[1] & 0xFF;
        int len = f[2] & 0xFF;
        if (f.length < len + 4 || (f[len + 3] & 0xFF) != 0xFF) {
            return null;
        }
        switch (cmd) {
            case 0xB2:
                return reply(cmd, battery);
            case 0xB4: {
                String[] v = firmwareVersion.split("\\.");
                return reply(cmd, Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]));
            }
            case 0xC1:
                if (len < 4) {
                    return null;
                }
                sector = f[3] & 0xFF;
                row = f[4] & 0xFF;
                seat = (f[5] & 0xFF) * 100 + (f[6] & 0xFF);
                return reply(cmd, f[3] & 0xFF, f[4] & 0xFF, f[5] & 0xFF, f[6] & 0xFF);
            case 0xC5:
                if (flag == 1) {
                    for (int i = 0; i < 12 && i < len; i++) {
                        interactive[i] = f[3 + i] & 0xFF;
                    }
                }
                return reply(cmd, flag);
            case 0xC6: {
                int[] data = new int[13];
                data[0] = flag;
                System.arraycopy(interactive, 0, data, 1, 12);
                return reply(cmd, data);
            }
            default:
                return reply(cmd);
        }
    }

    private static byte[] reply(int cmd, int... data) {
        byte[] r = new byte[data.length + 4];
        r[0] = (byte) 0xFF;
        r[1] = (byte) cmd;
        r[2] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            r[3 + i] = (byte) data[i];
        }
        r[r.length - 1] = (byte) 0xFF;
        return r;
    }
}
