/*
 * Stand-in for the light stick's update side, on Robolectric's Bluetooth shadows
 * (ShadowBluetoothDevice, ShadowBluetoothGatt): the OTA service of the stick's application and the
 * stick's boot loader. It answers the app's reads from its own state (versions, CS keys), restarts
 * in its boot loader when told to, receives the image in chunks and keeps it.
 *
 * Usage in a Robolectric test:
 *
 *     Bootloader boot = Bootloader.install();    // at LightStick.ADDRESS, the application running
 *     boot.pauseAt = 1000;                       // optional: pause the transfer after 1000 bytes
 *     ... launch UpdateActivity for LightStick.ADDRESS ...
 *     boot.transferStatus == 4;                  // the transfer completed
 *     boot.image();                              // the bytes it received
 *
 * GATT table (UUIDs 7a2cXXXX-4f0e-4b5e-9c3d-6a1b2c3d4e5f):
 *   application: service 1000; 1001 OTA version (read, ASCII); 1002 CS block request (write: key id);
 *                1003 CS block data (read: that key); 1004 mode (write 1: restart in the boot loader).
 *   boot loader: service 2000; 2001 boot loader version, 2002 software version (read, ASCII);
 *                2003 current application (write: id); 2004 transfer control (read, write, notify:
 *                one status byte: 1 ready, 15 in progress, 3 paused, 4 completed, 6 aborted);
 *                2005 data transfer (write: image chunks while in progress; read: the key asked for
 *                with 2006); 2006 key request (write: key id).
 * Keys by id: 3 build id (2 bytes, little endian), 1 Bluetooth address (6 bytes, last byte first),
 * 2 crystal trim (2 bytes, little endian), 17 identity root (16 bytes), 18 encryption root (16 bytes).
 * Writing "completed" restarts the stick in its application.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Bootloader {

    public static final int READY = 1, IN_PROGRESS = 15, PAUSED = 3, COMPLETED = 4, ABORTED = 6;

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The stick's state used in the replies. */
    public String otaVersion = "6";
    public String bootLoaderVersion = "2";
    public String softwareVersion = "3";
    public int buildId = 1;
    public byte[] btAddress = {0x01, 0x00, 0x00, (byte) 0xEE, (byte) 0xFF, (byte) 0xC0};
    public byte[] crystalTrim = {0x25, 0x00};
    public byte[] identityRoot = bytes(0x10, 16);
    public byte[] encryptionRoot = bytes(0x40, 16);
    /** Pause the transfer (status 3) once this many bytes arrived; -1: never. */
    public int pauseAt = -1;

    /** True while the boot loader runs (after the mode write, until the transfer completes). */
    public boolean bootLoaderMode;
    public int transferStatus = READY;
    public int applicationId;

    private final ByteArrayOutputStream mImage = new ByteArrayOutputStream();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static Bootloader install() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Bootloader boot = new Bootloader();
        shadowOf(adapter.getRemoteDevice(LightStick.ADDRESS)).setGattConnectionInterceptor(boot::accept);
        return boot;
    }

    /** The image received in the last transfer. */
    public byte[] image() {
        return mImage.toByteArray();
    }

    private static UUID uuid(int n) {
        return UUID.fromString(String.format("7a2c%04x-4f0e-4b5e-9c3d-6a1b2c3d4e5f", n));
    }

    private static byte[] bytes(int first, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (first + i);
        }
        return b;
    }

    private byte[] key(int id) {
        switch (id) {
            case 3:
                return new byte[]{(byte) buildId, (byte) (buildId >> 8)};
            case 1:
                return btAddress;
            case 2:
                return crystalTrim;
            case 17:
                return identityRoot;
            case 18:
                return encryptionRoot;
            default:
                return new byte[0];
        }
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService service, int n, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(n), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }

    /** A new GATT client: offer the service of the running mode and complete the connection a moment later. */
    private void accept(BluetoothGatt gatt) {
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattService service;
        if (!bootLoaderMode) {
            service = new BluetoothGattService(uuid(0x1000), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            add(service, 0x1001, read, otaVersion.getBytes(StandardCharsets.US_ASCII));
            add(service, 0x1002, write, new byte[0]);
            add(service, 0x1003, read, new byte[0]);
            add(service, 0x1004, write, new byte[0]);
        } else {
            service = new BluetoothGattService(uuid(0x2000), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            add(service, 0x2001, read, bootLoaderVersion.getBytes(StandardCharsets.US_ASCII));
            add(service, 0x2002, read, softwareVersion.getBytes(StandardCharsets.US_ASCII));
            add(service, 0x2003, write, new byte[0]);
            add(service, 0x2004, read | write | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{(byte) transferStatus})
                    .addDescriptor(new BluetoothGattDescriptor(CCCD,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            add(service, 0x2005, read | write, new byte[0]);
            add(service, 0x2006, write, new byte[0]);
            shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(uuid(0x2004)));
        }
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback(), service));
        mHandler.post(() -> shadowGatt.notifyConnection(LightStick.ADDRESS));
    }

    /** Sits between the shadow GATT and the app's callback: acts on the writes, passes everything on. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;
        private final BluetoothGattService mService;
        private boolean mNotifying;

        Link(BluetoothGattCallback app, BluetoothGattService service) {
            mApp = app;
            mService = service;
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
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mApp.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            int n = (int) (characteristic.getUuid().getMostSignificantBits() >>> 32) & 0xFFFF;
            switch (n) {
                case 0x1002:
                    mService.getCharacteristic(uuid(0x1003)).setValue(key(value[0] & 0xFF));
                    break;
                case 0x2006:
                    mService.getCharacteristic(uuid(0x2005)).setValue(key(value[0] & 0xFF));
                    break;
                case 0x2003:
                    applicationId = value[0] & 0xFF;
                    break;
                case 0x2005:
                    if (transferStatus == IN_PROGRESS || transferStatus == PAUSED) {
                        mImage.write(value, 0, value.length);
                    }
                    break;
                default:
                    break;
            }
            mApp.onCharacteristicWrite(gatt, characteristic, status);

            if (n == 0x1004 && value[0] == 1) {
                restart(gatt, true);
            } else if (n == 0x2004) {
                if (value[0] == IN_PROGRESS && transferStatus != PAUSED) {
                    mImage.reset();
                }
                setStatus(gatt, value[0]);
                if (value[0] == COMPLETED) {
                    restart(gatt, false);
                }
            } else if (n == 0x2005 && pauseAt >= 0 && mImage.size() >= pauseAt && transferStatus == IN_PROGRESS) {
                setStatus(gatt, PAUSED);
            }
        }

        private void setStatus(BluetoothGatt gatt, int status) {
            transferStatus = status;
            BluetoothGattCharacteristic control = mService.getCharacteristic(uuid(0x2004));
            control.setValue(new byte[]{(byte) status});
            if (mNotifying) {
                mApp.onCharacteristicChanged(gatt, control);
            }
        }

        /** The stick restarts: the link drops, and the next connection finds the other mode. */
        private void restart(BluetoothGatt gatt, boolean toBootLoader) {
            mHandler.post(() -> {
                bootLoaderMode = toBootLoader;
                shadowOf(gatt).notifyDisconnection(LightStick.ADDRESS);
            });
        }
    }
}
