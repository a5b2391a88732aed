/*
 * Runs a firmware update over one GATT connection at a time, in two phases. Against the
 * application it reads CS blocks in the order State.ReadCsBlockState gives, then switches the
 * stick to its boot loader and reconnects by itself. Against the boot loader it can read keys,
 * merges the kept keys into the image and sends the image chunk by chunk under TRANSFER_CONTROL.
 * Public methods only queue GATT requests. Each GATT callback is posted to the main looper, where
 * it updates the fields, tells the listener and starts the next queued request.
 */
package com.gallavik.lightstick.wannaone.OTAU;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Updates the stick's firmware over Bluetooth LE.
 *
 * The stick's application offers the OTA service: the OTA version it speaks, its CS keys one by
 * one (write the key id to CS_BLOCK_REQUEST, read the value from CS_BLOCK_DATA) and MODE, which
 * restarts it in its boot loader. The boot loader offers its versions, CURRENT_APP (which
 * application on the chip the image replaces), TRANSFER_CONTROL (one status byte: read, written
 * and notified) and DATA_TRANSFER (the image in chunks; after a key id written to KEY_REQUEST, a
 * read gives that key). GATT allows one request at a time, so requests wait in a queue, and every
 * callback is handled on the main thread, where the listener is called.
 */
public class OtaUpdateManager {
    public static final String USER_KEYS_CONFIGURATION = Environment.getExternalStorageDirectory().getPath() + "/OTAU/userkey";

    private static final String TAG = "OtaUpdateManager";

    /**
     * characteristic() searches only mService, so ids grouped under OTA_SERVICE are found only
     * while the application is connected, and those under BOOT_LOADER_SERVICE only after the
     * reconnect to the boot loader.
     */
    private static final UUID OTA_SERVICE = UUID.fromString("7a2c1000-4f0e-4b5e-9c3d-6a1b2c3d4e5f");
    private static final UUID OTA_VERSION = UUID.fromString("7a2c1001-4f0e-4b5e-9c3d-6a1b2c3d4e5f");
    private static final UUID CS_BLOCK_REQUEST = UUID.fromString("7a2c1002-4f0e-4b5e-9c3d-6a1b2c3d4e5f");
    private static final UUID CS_BLOCK_DATA = UUID.fromString("7a2c1003-4f0e-4b5e-9c3d-6a1b2c3d4e5f");
    private static final UUID MODE = UUID.fromString("7a2c1004-4f0e-4b5e-9c3d-6a1b2c3d4e5f");
    private static final UUID BOOT_LOADER_SERVICE = UUID.fromString("7a2c2000-4f0e-4b5e-9c3d-6a1b2c3d4e5f");
    private static final UUID BOOT_LOADER_VERSION = UUID.fromString("7a2c2001-4f0e-4b5e-9c3d-6a1b2c3d4e5f");
    private static final UUID SOFTWARE_VERSION = UUID.fromString("7a2c2002-4f0e-4b5e-9c3d-6a1b2c3d4e5f");
    private static final UUID CURRENT_APP = UUID.fromString("7a2c2003-4f0e-4b5e-9c3d-6a1b2c3d4e5f");
    private static final UUID TRANSFER_CONTROL = UUID.fromString("7a2c2004-4f0e-4b5e-9c3d-6a1b2c3d4e5f");
    private static final UUID DATA_TRANSFER = UUID.fromString("7a2c2005-4f0e-4b5e-9c3d-6a1b2c3d4e5f");
    private static final UUID KEY_REQUEST = UUID.fromString("7a2c2006-4f0e-4b5e-9c3d-6a1b2c3d4e5f");
    /**
     * The standard client configuration descriptor, written to switch on TRANSFER_CONTROL
     * notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final byte MODE_BOOT_LOADER = 1;
    /**
     * Status bytes on TRANSFER_CONTROL. IN_PROGRESS, COMPLETED and ABORTED are written here, and
     * onWrite tells those writes apart by the byte it sent. PAUSED and IN_PROGRESS are acted on
     * when notified.
     */
    private static final byte TRANSFER_IN_PROGRESS = 15;
    private static final byte TRANSFER_PAUSED = 3;
    private static final byte TRANSFER_COMPLETED = 4;
    private static final byte TRANSFER_ABORTED = 6;
    /**
     * Bytes per DATA_TRANSFER write, with the last chunk carrying the remainder: a 45-byte image
     * goes as 20, 20 and 5.
     */
    private static final int CHUNK_SIZE = 20;

    /**
     * Message ids passed to onOtaMessageUpdate: host validation requested, a write that failed,
     * and TRANSFER_CONTROL notifications that could not be enabled.
     */
    private static final int MESSAGE_CHALLENGE_RESPONSE = 5;
    private static final int MESSAGE_WRITE_TO_TARGET = 7;
    private static final int MESSAGE_TRANSFER_CONTROL_NOTIFICATION = 8;

    /**
     * The one shared instance; getInstance returns null until initialize has run.
     */
    private static OtaUpdateManager sInstance;

    private Context mContext;
    private Handler mHandler;
    private IOtaMessageListener mListener;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattService mService;
    /**
     * Set by enableOTAMode so that the next disconnect reconnects to the same device instead of
     * ending the session. It is cleared once used, or by cancelDownload.
     */
    private boolean mSwitchingMode;
    /**
     * When set, a boot-loader connection stops after service discovery with
     * MESSAGE_CHALLENGE_RESPONSE instead of reading TRANSFER_CONTROL.
     */
    private boolean mHostValidation;
    /**
     * The key list for the stick's build, supplied by the caller. A key read from the boot loader
     * is kept only if it matches an entry here by id and by length.
     */
    private ArrayList<CskeyItem> mCskeyList;
    /**
     * Keys with known values, to be written into the image. It is filled from boot loader reads or
     * through addMergedCskeyItem, and emptied by connect.
     */
    private final ArrayList<CskeyItem> mMergedCskeyList = new ArrayList<>();
    /**
     * Id of the last key written to KEY_REQUEST, set only when that write is acknowledged. It
     * tells onKeyFromBootloader which key the following DATA_TRANSFER read holds.
     */
    private int mKeyRequested;
    private byte[] mImage;
    /**
     * Bytes of mImage acknowledged so far, which is also the offset of the next chunk.
     */
    private int mSentNumber;
    /**
     * Set by a PAUSED notification. While it is set, an acknowledged chunk does not trigger the
     * next one.
     */
    private boolean mPaused;
    /**
     * Pending GATT requests. mBusy is true from the moment one is handed to GATT until its
     * callback starts the next.
     */
    private final LinkedList<Runnable> mOperations = new LinkedList<>();
    private boolean mBusy;

    /**
     * Creates the instance on the first call. Later calls only replace the context that
     * connectGatt uses and destroy checks.
     */
    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new OtaUpdateManager();
        }
        sInstance.mContext = context;
    }

    public static OtaUpdateManager getInstance() {
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Ignored unless context is the one last given, so a caller holding an older context cannot
     * close a session begun under a newer one.
     */
    public void destroy(Context context) {
        if (context != mContext) {
            return;
        }
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        mListener = null;
        mOperations.clear();
        mBusy = false;
    }

    /**
     * Resets the per-session state before connecting: CS block reading starts again at the build
     * id, merged keys and the image are dropped, and the queue is emptied. post uses the handler
     * created here.
     */
    public void connect(BluetoothDevice device, IOtaMessageListener listener) {
        mDevice = device;
        mListener = listener;
        mHandler = new Handler(Looper.getMainLooper());
        State.sReadCsBlockState = State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID;
        mMergedCskeyList.clear();
        mImage = null;
        mPaused = false;
        mSwitchingMode = false;
        mOperations.clear();
        mBusy = false;
        // autoConnect is false, so this is a direct connection attempt, and the callback drives
        // everything that follows.
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    public void setHostValidation(boolean validation) {
        mHostValidation = validation;
    }

    public ArrayList<CskeyItem> getCskeyList() {
        return mCskeyList;
    }

    public void setCskeyList(ArrayList<CskeyItem> list) {
        mCskeyList = list;
    }

    public void addMergedCskeyItem(CskeyItem item) {
        mMergedCskeyList.add(item);
    }

    /**
     * Moves the shared state to the next enum constant. With State's ids 3, 1, 2, 17, 18, that
     * means build id, address, crystal trim, identity root, encryption root, then null; once null,
     * it stays null.
     */
    public void setNextReadCsBlockState() {
        State.ReadCsBlockState[] states = State.ReadCsBlockState.values();
        State.ReadCsBlockState state = State.sReadCsBlockState;
        if (state != null) {
            State.sReadCsBlockState = state.ordinal() + 1 < states.length ? states[state.ordinal() + 1] : null;
        }
    }

    /** Reads the CS block of the current state; when all are read, the stick is ready for OTA mode. */
    public void readNextCsBlock() {
        State.ReadCsBlockState state = State.sReadCsBlockState;
        // Null means the last block has been passed, or connect has not set a state yet.
        if (state == null) {
            mListener.onOtauEnabled(true);
            return;
        }
        mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_READ_CS_BLOCK);
        // The read is queued behind the id write, so it runs only after the stick acknowledges
        // which block to return. The bytes arrive through onCsBlockData, and nothing here advances
        // the state.
        write(CS_BLOCK_REQUEST, new byte[]{(byte) state.valueOf()});
        read(CS_BLOCK_DATA);
    }

    /** Restarts the stick in its boot loader; the link drops and is made again to the boot loader. */
    public void enableOTAMode() {
        mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_MODE);
        // Set before the write, so the disconnect caused by the restart leads to a reconnect
        // rather than the end of the session.
        mSwitchingMode = true;
        write(MODE, new byte[]{MODE_BOOT_LOADER});
    }

    /**
     * Meaningful only while the boot loader is connected, because mService is then the boot loader
     * service.
     */
    public boolean getBootloaderSoftwareVersionSupported() {
        return mService != null && mService.getCharacteristic(SOFTWARE_VERSION) != null;
    }

    /** The keys come from the boot loader when they were not read from the application. */
    public boolean getReadCskeyFromBootloader() {
        return mMergedCskeyList.isEmpty();
    }

    /**
     * Runs as a queued request so the descriptor write does not overlap another one. On success
     * the queue moves on from onDescriptorWrite; on any local failure it moves on at once, after
     * MESSAGE_TRANSFER_CONTROL_NOTIFICATION.
     */
    public void registerBootloaderTransferControlNotification() {
        queue(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic c = characteristic(TRANSFER_CONTROL);
                BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CLIENT_CONFIG);
                // Notifications are switched on locally first; the descriptor write then asks the
                // stick to send them.
                if (d == null || !mGatt.setCharacteristicNotification(c, true)) {
                    mListener.onOtaMessageUpdate(MESSAGE_TRANSFER_CONTROL_NOTIFICATION);
                    runNext();
                    return;
                }
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!mGatt.writeDescriptor(d)) {
                    mListener.onOtaMessageUpdate(MESSAGE_TRANSFER_CONTROL_NOTIFICATION);
                    runNext();
                }
            }
        });
    }

    public void readBootloadVersion() {
        read(BOOT_LOADER_VERSION);
    }

    public void readBootloaderSoftwareVersion() {
        read(SOFTWARE_VERSION);
    }

    public void readCSKeysFromBootloaderService(int request, int keyId) {
        Log.d(TAG, "request " + request + ": key " + keyId);
        // Only keyId is sent, and request is just logged. The cast keeps the low 8 bits, so 258
        // goes as 2. The acknowledgement records the id, and a following
        // readDataTransferCharacteristic returns that key.
        write(KEY_REQUEST, new byte[]{(byte) keyId});
    }

    public void readDataTransferCharacteristic() {
        read(DATA_TRANSFER);
    }

    public void setApplicationOnChip(int applicationId) {
        mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_CURRENT_APP);
        write(CURRENT_APP, new byte[]{(byte) applicationId});
    }

    /**
     * The acknowledgement, handled in onWrite, reports STATE_OTA_SET_TRANSFER_CTRL. No chunk is
     * sent from here.
     */
    public void setTransferControlInProgress() {
        write(TRANSFER_CONTROL, new byte[]{TRANSFER_IN_PROGRESS});
    }

    /** Writes the merged CS keys into the image at their offsets; false when there is nothing to merge. */
    public boolean setImageData(byte[] image, String btAddress, int xtalTrim, String idRoot, String encRoot) {
        Log.d(TAG, "merging keys of " + btAddress + " (xtal trim " + xtalTrim + ", identity root " + idRoot
                + ", encryption root " + encRoot + ") into " + image.length + " bytes");
        if (mMergedCskeyList.isEmpty()) {
            return false;
        }
        // Keys are copied in list order straight into the caller's array. A key running past the
        // end stops with false and leaves the earlier keys already written: offset 100 with length
        // 6 in a 105-byte image gives 106 > 105.
        for (CskeyItem item : mMergedCskeyList) {
            if (item.offset + item.length > image.length) {
                return false;
            }
            System.arraycopy(item.value, 0, image, item.offset, item.length);
        }
        // The array is kept rather than copied, and sending restarts from byte 0.
        mImage = image;
        mSentNumber = 0;
        return true;
    }

    public void sendNextImageChunk() {
        // Does nothing without an image, or once all bytes are acknowledged. Otherwise onWrite
        // advances mSentNumber and calls back here for the next chunk.
        if (mImage == null || mSentNumber >= mImage.length) {
            return;
        }
        // For a 45-byte image at mSentNumber 40, this gives min(20, 5) = 5 bytes, covering 40 to
        // 44.
        int length = Math.min(CHUNK_SIZE, mImage.length - mSentNumber);
        write(DATA_TRANSFER, Arrays.copyOfRange(mImage, mSentNumber, mSentNumber + length));
    }

    public void cancelDownload() {
        // With mImage null, a chunk acknowledgement still in flight changes nothing. Clearing
        // mSwitchingMode keeps the coming disconnect from reconnecting.
        mImage = null;
        mSwitchingMode = false;
        // TRANSFER_CONTROL exists only on the boot loader. There the abort is written and reported
        // from onWrite; on the application the link is dropped and the abort is reported at once.
        if (characteristic(TRANSFER_CONTROL) != null) {
            write(TRANSFER_CONTROL, new byte[]{TRANSFER_ABORTED});
        } else {
            if (mGatt != null) {
                mGatt.disconnect();
            }
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
        }
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        // Returns null before discovery and after a disconnect, since mService is set only in
        // onServicesDiscovered.
        return mService == null ? null : mService.getCharacteristic(uuid);
    }

    private void queue(Runnable operation) {
        mOperations.add(operation);
        // Starts the request at once when nothing is in flight; otherwise a GATT callback's
        // runNext starts it later.
        if (!mBusy) {
            runNext();
        }
    }

    private void runNext() {
        Runnable operation = mOperations.poll();
        // mBusy is set before running, because a request that GATT refuses calls runNext itself
        // and so moves straight on to the one after.
        mBusy = operation != null;
        if (operation != null) {
            operation.run();
        }
    }

    private void read(final UUID uuid) {
        queue(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic c = characteristic(uuid);
                // A missing characteristic or a refused read moves on silently. Otherwise onRead
                // continues the queue.
                if (c == null || !mGatt.readCharacteristic(c)) {
                    runNext();
                }
            }
        });
    }

    private void write(final UUID uuid, final byte[] value) {
        queue(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic c = characteristic(uuid);
                // A missing characteristic is skipped silently, while a refused write reports
                // MESSAGE_WRITE_TO_TARGET. Either way the queue moves on, since no callback will
                // come.
                if (c == null) {
                    runNext();
                    return;
                }
                c.setValue(value);
                if (!mGatt.writeCharacteristic(c)) {
                    mListener.onOtaMessageUpdate(MESSAGE_WRITE_TO_TARGET);
                    runNext();
                }
            }
        });
    }

    private void onConnectionState(BluetoothGatt gatt, int newState) {
        // Events from a GATT object other than the current one are stale and are ignored.
        if (gatt != mGatt) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mListener.onConnectionStateUpdate(newState);
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Pending requests cannot complete on a closed link, so they are dropped and mBusy is
            // cleared; otherwise the queue would keep waiting for callbacks.
            mOperations.clear();
            mBusy = false;
            mService = null;
            gatt.close();
            mGatt = null;
            mListener.onConnectionStateUpdate(newState);
            // A disconnect caused by the MODE write reconnects to the same device, and discovery
            // there then finds the boot loader service.
            if (mSwitchingMode) {
                mSwitchingMode = false;
                mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_RECONNECT_GATT);
                mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
            }
        }
    }

    private void onServicesDiscovered(BluetoothGatt gatt) {
        if (gatt != mGatt) {
            return;
        }
        // The application service wins when both are present. Every later lookup uses only the
        // chosen service.
        if (gatt.getService(OTA_SERVICE) != null) {
            mService = gatt.getService(OTA_SERVICE);
            read(OTA_VERSION);
        } else if (gatt.getService(BOOT_LOADER_SERVICE) != null) {
            mService = gatt.getService(BOOT_LOADER_SERVICE);
            if (mHostValidation) {
                // This boot loader offers no challenge to answer.
                mListener.onOtaMessageUpdate(MESSAGE_CHALLENGE_RESPONSE);
                return;
            }
            read(TRANSFER_CONTROL);
        } else {
            // -1 tells the listener that neither service was found; mGatt stays open.
            mListener.onConnectionStateUpdate(-1);
        }
    }

    private void onRead(UUID uuid, int status, byte[] value) {
        // Every read result, failed or not, ends by starting the next request. A failed read is
        // only logged, so the listener hears nothing of it.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "read " + uuid + " failed: " + status);
        } else if (OTA_VERSION.equals(uuid)) {
            // Version bytes become text in the platform's default charset.
            mListener.onCsrOtaVersionUpdate(new String(value));
        } else if (CS_BLOCK_DATA.equals(uuid)) {
            mListener.onCsBlockData(value);
        } else if (BOOT_LOADER_VERSION.equals(uuid)) {
            mListener.onBootloaderVersionUpdate(new String(value));
        } else if (SOFTWARE_VERSION.equals(uuid)) {
            mListener.onSoftwareVersionUpdate(new String(value));
        } else if (TRANSFER_CONTROL.equals(uuid)) {
            // Masking gives the status as 0 to 255 rather than a negative number.
            mListener.onOtaTransferControlStatus((short) (value[0] & 0xff));
        } else if (DATA_TRANSFER.equals(uuid)) {
            onKeyFromBootloader(value);
        }
        runNext();
    }

    private void onKeyFromBootloader(byte[] value) {
        String hex = "";
        for (byte b : value) {
            // Lower-case hex in byte order: {0x0a, 0xff} gives "0aff".
            hex += String.format("%02x", b);
        }
        if (mKeyRequested == State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf()) {
            String mac = "";
            // Address bytes are reversed into colon-separated upper-case hex: bytes 01 02 03 04 05
            // 06 give "06:05:04:03:02:01".
            for (int i = value.length - 1; i >= 0; --i) {
                mac += String.format(i == 0 ? "%02X" : "%02X:", value[i]);
            }
            mListener.onBtAddressUpdate(mac);
        } else if (mKeyRequested == State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf()) {
            // A little-endian 16-bit value: {0x34, 0x12} gives 0x1234 = 4660.
            mListener.onCrystalTrimUpdate(((value[1] & 0xff) << 8) | (value[0] & 0xff));
        } else if (mKeyRequested == State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf()) {
            mListener.onIdentityRootUpdate(hex);
        } else if (mKeyRequested == State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf()) {
            mListener.onEncryptionRootUpdate(hex);
        }
        if (mCskeyList != null) {
            for (CskeyItem item : mCskeyList) {
                // A length mismatch drops the value, so bytes that would not fill their slot in
                // the image are never merged. Duplicate ids in the list add one merged entry per
                // match.
                if (item.id == mKeyRequested && value.length == item.length) {
                    CskeyItem merged = new CskeyItem(item.name, item.id, item.offset, item.length);
                    System.arraycopy(value, 0, merged.value, 0, value.length);
                    mMergedCskeyList.add(merged);
                }
            }
        }
    }

    private void onWrite(UUID uuid, int status, byte[] value) {
        // A failed write is reported and otherwise ignored, so a failed DATA_TRANSFER write does
        // not advance mSentNumber and sends no further chunk.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mListener.onOtaMessageUpdate(MESSAGE_WRITE_TO_TARGET);
        } else if (KEY_REQUEST.equals(uuid)) {
            // Stored only on acknowledgement, so the next DATA_TRANSFER read is tied to a key the
            // stick accepted.
            mKeyRequested = value[0] & 0xff;
        } else if (TRANSFER_CONTROL.equals(uuid) && value[0] == TRANSFER_IN_PROGRESS) {
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
        } else if (TRANSFER_CONTROL.equals(uuid) && value[0] == TRANSFER_COMPLETED) {
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
        } else if (TRANSFER_CONTROL.equals(uuid) && value[0] == TRANSFER_ABORTED) {
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
        } else if (DATA_TRANSFER.equals(uuid) && mImage != null) {
            mSentNumber += value.length;
            // Percent of bytes acknowledged: 20 of 45 gives 44, 40 gives 88 and 45 gives 100. The
            // multiplication stays within int for images up to 21,474,836 bytes.
            mListener.onOtaProgressUpdate(mSentNumber * 100 / mImage.length, mImage.length, mSentNumber);
            if (mSentNumber >= mImage.length) {
                // After the last byte the transfer is closed by writing COMPLETED, whose
                // acknowledgement reports STATE_OTA_SET_TRANSFER_COMPLETE.
                write(TRANSFER_CONTROL, new byte[]{TRANSFER_COMPLETED});
            } else if (!mPaused) {
                sendNextImageChunk();
            }
        }
        // Runs after the next chunk or the closing write has been queued, so that request starts
        // at once.
        runNext();
    }

    private void onChanged(UUID uuid, byte[] value) {
        // Notifications are not queued requests, so nothing here moves the queue on.
        if (!TRANSFER_CONTROL.equals(uuid)) {
            return;
        }
        mListener.onOtaTransferControlStatus((short) (value[0] & 0xff));
        if (value[0] == TRANSFER_PAUSED) {
            mPaused = true;
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_PAUSE_DATA_TRANSFER);
        } else if (value[0] == TRANSFER_IN_PROGRESS && mPaused) {
            mPaused = false;
            sendNextImageChunk();
        }
    }

    private void post(final Runnable event) {
        // The listener is checked when the task runs, not when it is posted, so callbacks arriving
        // after destroy are dropped.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    event.run();
                }
            }
        });
    }

    /**
     * GATT calls these on its own thread. Each one only captures its arguments and posts, so the
     * handlers run in arrival order on the main looper.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            post(new Runnable() {
                @Override
                public void run() {
                    onConnectionState(gatt, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    OtaUpdateManager.this.onServicesDiscovered(gatt);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // The value is taken here, on the callback's thread, so the handler works on what the
            // characteristic held when this callback arrived, not when the posted task runs.
            final byte[] value = characteristic.getValue();
            post(new Runnable() {
                @Override
                public void run() {
                    onRead(characteristic.getUuid(), status, value);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = characteristic.getValue();
            post(new Runnable() {
                @Override
                public void run() {
                    onWrite(characteristic.getUuid(), status, value);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            post(new Runnable() {
                @Override
                public void run() {
                    onChanged(characteristic.getUuid(), value);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    // This callback ends the queued notification setup, so the queue moves on
                    // whether the write succeeded or not.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        mListener.onOtaMessageUpdate(MESSAGE_TRANSFER_CONTROL_NOTIFICATION);
                    }
                    runNext();
                }
            });
        }
    };
}
