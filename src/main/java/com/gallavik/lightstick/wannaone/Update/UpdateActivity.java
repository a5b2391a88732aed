/*
 * Runs an over-the-air firmware update of the last used Bluetooth LE device from a full-screen
 * progress screen. onCreate connects through the OtaUpdateManager singleton, which reports back
 * through the IOtaMessageListener callbacks below. Those callbacks read CS blocks (device address,
 * crystal trim, build id, identity and encryption roots) into fields and load a CS key list from
 * XML. Once transfer control is set, they download the firmware image, merge the read keys into it
 * and start sending chunks. One static watchdog TimerTask is re-armed on connect, on every state
 * change and on every progress report; if it fires, a main-thread Handler shows a failure popup.
 * The back key is always consumed, and touches stay blocked until completion, abort or failure,
 * each of which re-enables touch, reports the result to a statistics API and shows a popup that
 * finishes the activity.
 */
package com.gallavik.lightstick.wannaone.Update;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.gallavik.lightstick.wannaone.Base.BaseActivity;
import com.gallavik.lightstick.wannaone.Base.Constants;
import com.gallavik.lightstick.wannaone.Common.CustomViews.PopupView;
import com.gallavik.lightstick.wannaone.Helper.APIClient;
import com.gallavik.lightstick.wannaone.Helper.DownloadHelper;
import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.OTAU.CsKeyXmlParser;
import com.gallavik.lightstick.wannaone.OTAU.CskeyItem;
import com.gallavik.lightstick.wannaone.OTAU.IOtaMessageListener;
import com.gallavik.lightstick.wannaone.OTAU.OtaUpdateManager;
import com.gallavik.lightstick.wannaone.OTAU.State;
import com.gallavik.lightstick.wannaone.OTAU.UserKeyConfiguration;
import com.gallavik.lightstick.wannaone.R;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateActivity extends BaseActivity implements IOtaMessageListener {

    private static final int REQUEST_SCAN_DEVICES = 2;
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_CHOOSE_IMAGE_FILE = 3;

    /**
     * Watchdog delays in milliseconds: 30 s for the first sign of life after connect, 10 s between
     * progress reports during the transfer, and 120 s after each OTA state change.
     */
    private static final int OTA_UPDATE_INIT_TIMEOUT = 1000 * 30;
    private static final int OTA_UPDATE_RAW_TIMEOUT = 1000 * 10;
    private static final int OTA_UPDATE_FILE_DOWN_TIMEOUT = 1000 * 120;

    private static final int MESSAGE_UNKNOWN = -1;

    /**
     * Zero means no build id has been accepted yet, so the next build id read from the device is
     * accepted whatever its value.
     */
    private static final int DEFAULT_CS_VERSION = 0;
    /**
     * Exclusive upper bound on the build id: LoadCskeysFromXmlFileTask accepts only ids from 1 to
     * 99.
     */
    private static final int MAX_CS_KEY_NUMBER = 100;

    /**
     * Message code the watchdog posts to OTAUpdateHandler; it is the only code that handler reacts
     * to.
     */
    public static final int RESULT_OTA_UPDATE_TIMEOVER = 1;

    /**
     * Intent extra keys read in onCreate: the file path is appended to Constants.FIRMWARE_URL for
     * the download, and the file name is where the merge step reads the image from in the app's
     * files directory.
     */
    public static final String FIRMWARE_FILE_NAME = "FIRMWARE_FILE_NAME";
    public static final String FIRMWARE_OLD_VER = "FIRMWARE_OLD_VER";
    public static final String FIRMWARE_NEW_VER = "FIRMWARE_NEW_VER";
    public static final String FIRMWARE_FILE_PATH = "FIRMWARE_FILE_PATH";

    private static final String TAG = "UpdateActivity";

    private BluetoothDevice mBleDevice = null;
    /**
     * mBtAddress starts as the last stored device address and is later overwritten from the
     * address callback or the CS block read; the roots come only from callbacks and CS blocks and
     * are passed into the image merge.
     */
    private String mBtAddress, mIdentityRoot, mEncryptionRoot;
    private String mFirmwareFileName, mOldFirmware, mNewFirmware, mFirmwareFilePath;
    /**
     * -1 marks the crystal trim as not yet read; startDownloading refuses to start while it is
     * still -1.
     */
    private int mCrystalTrim = -1;
    private UserKeyConfiguration mUserConfig;

    private int mMessageLine = 0;

    /**
     * Highest accepted CS build id for the current connection; every handled connection state
     * change resets it to DEFAULT_CS_VERSION.
     */
    private int mCSVersion = DEFAULT_CS_VERSION;

    /**
     * Static, so one Timer thread serves every instance of this activity; only its tasks are
     * cancelled, the Timer itself never is.
     */
    private static Timer timer = new Timer();
    /**
     * At most one watchdog task is pending: each re-arm cancels the old task before scheduling a
     * new one, and when it fires the update counts as failed.
     */
    private static TimerTaskForUpdateService ttForUpdateService;
    /**
     * Target for watchdog messages, so the failure popup is built on the main thread rather than
     * on the Timer thread.
     */
    private OTAUpdateHandler mUpdateHandler;
    /**
     * Used only to re-enable Bluetooth 1.5 s after it is switched off at transfer completion.
     */
    private Handler mHandler;

    private TextView mOTADescriptionView;

    Button mDownloadBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_update);

        // Missing extras leave these fields null; the old and new versions are only used in the
        // statistics report.
        mFirmwareFileName = getIntent().getStringExtra(FIRMWARE_FILE_NAME);
        mFirmwareFilePath = getIntent().getStringExtra(FIRMWARE_FILE_PATH);
        mOldFirmware = getIntent().getStringExtra(FIRMWARE_OLD_VER);
        mNewFirmware = getIntent().getStringExtra(FIRMWARE_NEW_VER);

        refreshUI();

        // getRemoteDevice needs a well-formed address string, so the stored last device must
        // already be set before this screen opens.
        mBtAddress = GeneralHelper.from(this).getLastDevice();
        Log.d(TAG, "address: " + mBtAddress);
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btManager.getAdapter();
        mBleDevice = btAdapter.getRemoteDevice(mBtAddress);

        // initialize runs before the first getInstance call, and the context is set before connect
        // is issued in startOta.
        OtaUpdateManager.initialize(this);
        OtaUpdateManager.getInstance().setContext(this);

        mMessageLine = 0;
        // Both handlers are created here on the main thread, so their posted work runs there;
        // mUpdateHandler must exist before startOta arms the watchdog.
        mUpdateHandler = new OTAUpdateHandler();
        mHandler = new Handler();
        startOta();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    public void refreshUI() {
        // The screen stays on and ignores all touches during the update; the not-touchable flag is
        // cleared only on completion, abort or showAlertUpdate.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

        ImageView iv = this.findViewById(R.id.update_progress_imageview);
        iv.setImageDrawable(null);
        // The drawable is cleared so the animated background shows; onOtaProgressUpdate reverses
        // this at 100 %.
        iv.setBackgroundResource(R.drawable.scan_animation);

        AnimationDrawable ad = (AnimationDrawable) iv.getBackground();
        ad.start();

        TextView navititleview = this.findViewById(R.id.update_navititleview);
        navititleview.setTypeface(boldFont);

        AutofitTextView titleview = this.findViewById(R.id.update_titleview);
        titleview.setTypeface(lightFont);

        AutofitTextView subtitleview = this.findViewById(R.id.update_subtitleview);
        subtitleview.setTypeface(regularFont);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed and never reaches super, so the user cannot leave mid-update with
            // the back key.
            case KeyEvent.KEYCODE_BACK:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The configuration is rebuilt on every resume: an external file at
        // USER_KEYS_CONFIGURATION wins, otherwise the bundled raw resource is used.
        mUserConfig = new UserKeyConfiguration();
        File dir = new File(OtaUpdateManager.USER_KEYS_CONFIGURATION);
        if (dir.exists()) {
            mUserConfig.load(OtaUpdateManager.USER_KEYS_CONFIGURATION);
        } else {
            mUserConfig.load(getResources().openRawResource(R.raw.userkey));
        }
        // This runs after onCreate has already issued connect, so host validation is set while the
        // connection is being made.
        loadUserKeyConfiguration();
    }

    @Override
    protected void onDestroy() {
        // The task is static and the Timer outlives the activity, so without this cancel the
        // watchdog could still post a failure popup after destruction.
        if (ttForUpdateService != null) {
            ttForUpdateService.cancel();
            ttForUpdateService = null;
        }
        OtaUpdateManager.getInstance().destroy(this);
        super.onDestroy();
    }

    private void showMessageLog(String log) {
        // Null messages are ignored; any other message goes to logcat under TAG, and an exception
        // here is printed and swallowed.
        if (null != log) {
            try {
                DateFormat dfs = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.UK);
                dfs.format(new Date());
                Log.d(TAG, log);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startOta() {
        // With no device nothing happens, and no watchdog is armed, so the screen stays in its
        // busy state.
        if (null != mBleDevice) {
            OtaUpdateManager.getInstance().connect(mBleDevice, this);

            // The old task is cancelled first, keeping at most one watchdog pending; the new one
            // fails the update after 30 s unless a state or progress callback re-arms it.
            if (ttForUpdateService != null) {
                ttForUpdateService.cancel();
                ttForUpdateService = null;
            }
            ttForUpdateService = new TimerTaskForUpdateService();
            timer.schedule(ttForUpdateService, OTA_UPDATE_INIT_TIMEOUT);
        }
    }

    public void cancelOta(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread whatever thread calls this.
                OtaUpdateManager.getInstance().cancelDownload();
            }
        });
    }

    private void setApplicationId() {
        // Upgrade behaviours 1 and 4 both select application 1 on the chip; any other value leaves
        // the chip's application untouched.
        if (mUserConfig.getUpgradeBehaviour() == 1) {
            OtaUpdateManager.getInstance().setApplicationOnChip(1);
        } else if (mUserConfig.getUpgradeBehaviour() == 4) {
            OtaUpdateManager.getInstance().setApplicationOnChip(1);
        }
    }

    private void startDownloading() {
        // The download needs both the device address and the crystal trim, because the merge
        // writes them into the image. If either is missing, only a log line results, and the 120 s
        // watchdog armed by the current state later shows the failure popup.
        if (mBtAddress == null || mCrystalTrim == -1) {
            showMessageLog(getResources().getString(R.string.null_btaddress_xlst));
        } else {
            new DownloadFilesTask().execute();
        }
    }

    private class DownloadFilesTask extends AsyncTask<Object, Integer, Long> {

        /**
         * Runs off the main thread; the paths argument is unused, and the URL and local name come
         * from the intent extras.
         */
        protected Long doInBackground(Object... paths) {
            try {
                DownloadHelper.getInstance(UpdateActivity.this).doDownload(Constants.FIRMWARE_URL + mFirmwareFilePath, mFirmwareFileName);
            } catch (Exception e) {
                e.printStackTrace();
                return -1L;
            }

            // A null result means success; onPostExecute treats any non-null value as a failed
            // download.
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
            // A failed download ends the update as its time-out would, without merging.
            if (result != null) {
                if (ttForUpdateService != null) {
                    ttForUpdateService.cancel();
                    ttForUpdateService = null;
                }
                showAlertUpdate();
                return;
            }
            // The merge reads the image back from the app's files directory under the same file
            // name the download was given.
            new MergeCsKeysToImage().execute(getFilesDir().getPath() + "/" + mFirmwareFileName);
        }
    }

    private class MergeCsKeysToImage extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... filename) {
            boolean bMerge = false;

            File file = new File(filename[0]);

            // The buffer is sized from the file length, so an empty or missing file gives an empty
            // array. The single read call fills as much of it as that call returns.
            byte[] image = new byte[(int) file.length()];
            BufferedInputStream is;
            try {
                is = new BufferedInputStream(new FileInputStream(file));
                is.read(image, 0, image.length);
                // setImageData merges the address, trim and roots read from the device into the
                // image bytes; its boolean becomes the task result. File errors leave bMerge
                // false.
                bMerge = OtaUpdateManager.getInstance().setImageData(image, mBtAddress, mCrystalTrim, mIdentityRoot, mEncryptionRoot);
                is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bMerge;
        }

        protected void onPostExecute(final Boolean result) {
            // On success sendNextImageChunk starts the chunked transfer; progress then arrives
            // through onOtaProgressUpdate. On failure only a log line is written, and the pending
            // watchdog ends the update.
            if(result) {
                OtaUpdateManager.getInstance().sendNextImageChunk();
            } else {
                showMessageLog(getResources().getString(R.string.merging_image_cs_key_exception));
            }
        }
    }

    @Override
    public void onBtAddressUpdate(String btaddr) {
        Log.d(TAG, "onBtAddressUpdate : " + btaddr);
        // This address replaces the one from onCreate and is what startDownloading checks and the
        // merge uses.
        mBtAddress = btaddr;
        showMessageLog(getResources().getString(R.string.ble_read_btaddress) + getResources().getString(R.string.ble_ota_success));
    }

    @Override
    public void onCrystalTrimUpdate(int crystalTrim) {
        Log.d(TAG, "onCrystalTrimUpdate");
        // Any value other than -1 lets startDownloading proceed.
        mCrystalTrim = crystalTrim;
        showMessageLog(getResources().getString(R.string.ble_read_xlst) + getResources().getString(R.string.ble_ota_success));
    }

    @Override
    public void onIdentityRootUpdate(String id) {
        Log.d(TAG, "onIdentityRootUpdate");
        mIdentityRoot = id;
        showMessageLog(getResources().getString(R.string.ble_identity_root_value) + id);
    }

    @Override
    public void onEncryptionRootUpdate(String enc) {
        Log.d(TAG, "onEncryptionRootUpdate");
        mEncryptionRoot = enc;
        showMessageLog(getResources().getString(R.string.ble_encryption_root_value) + enc);
    }

    @Override
    public void onBootloaderVersionUpdate(String version) {
        Log.d(TAG, "onBootloaderVersionUpdate");
    }

    @Override
    public void onCsrOtaVersionUpdate(String version) {
        Log.d(TAG, "onCsrOtaVersionUpdate");
        showMessageLog(getResources().getString(R.string.ble_csr_ota_version_desc) + getResources().getString(R.string.ble_ota_success));

        try {
            // A numeric version above 4 starts the CS block read sequence on the UI thread, for
            // example "5" starts it and "4" does not. A non-numeric version is printed as an
            // exception and starts nothing.
            if (Integer.parseInt(version) > 4) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OtaUpdateManager.getInstance().readNextCsBlock();
                    }
                });
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSoftwareVersionUpdate(String version) {
        Log.d(TAG, "onSoftwareVersionUpdate");
        showMessageLog(getResources().getString(R.string.btloader_software_version) + version);
    }

    @Override
    public void onApplicationVersionUpdate(String version) {
        Log.d(TAG, "onApplicationVersionUpdate");
        showMessageLog(getResources().getString(R.string.ble_csr_ota_version_desc) + getResources().getString(R.string.ble_ota_success));
    }


    @Override
    public void onOtaMessageUpdate(int msgId) {
        Log.d(TAG, "onOtaMessageUpdate : " + msgId);

        String error_message = null;

        // Each known id maps to a localized error string that is only logged; unlisted ids,
        // including 9 and 11, produce no message.
        switch (msgId) {
            case 1:
                error_message = getString(R.string.error_message_id_readcskey_btaddress);
                break;

            case 2:
                error_message = getString(R.string.error_message_id_readcskey_xlst);
                break;

            case 3:
              error_message = getString(R.string.error_message_id_readcskey_idroot);
                break;

            case 4:
                error_message = getString(R.string.error_message_id_readcskey_encroot);
                break;

            case 5:
                error_message = getString(R.string.error_message_id_challenge_response);
                break;

            case 6:
                error_message = getString(R.string.error_message_id_enable_ota);
                break;

            case 7:
                error_message = getString(R.string.error_message_id_write_to_target);
                break;

            case 8:
                error_message = getString(R.string.error_message_id_bl_transfercontrol_notification);
                break;

            case 10:
                error_message = getString(R.string.error_message_id_null_service);
                break;

            case 12:
                error_message = getString(R.string.error_message_id_set_application_id);
                break;

            default:
                break;
        }

        if (null != error_message) {
            showMessageLog(error_message);
        }
    }

    @Override
    public void onConnectionStateUpdate(int status) {
        Log.d(TAG, "onConnectionStateUpdate : " + status);
        // Connecting, disconnecting and the -1 status all reset mCSVersion, so the build id from
        // the next CS block read is accepted afresh. Other status values change nothing.
        if (status == BluetoothProfile.STATE_CONNECTED) {
            showMessageLog(getResources().getString(R.string.gatt_connected_desc));
            mCSVersion = DEFAULT_CS_VERSION;
        } else if (status == BluetoothProfile.STATE_DISCONNECTING || status == BluetoothProfile.STATE_DISCONNECTED) {
            showMessageLog(getResources().getString(R.string.menu_disconnect));
            mCSVersion = DEFAULT_CS_VERSION;
        } else if (status == -1) {
            if (mDownloadBtn != null) {
                mDownloadBtn.setEnabled(false);
            }
            showMessageLog(getResources().getString(R.string.ble_not_support_ota_feature));
            mCSVersion = DEFAULT_CS_VERSION;
        }
    }

    public void doRemoveBond() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter != null) {
                // Exceptions thrown anywhere in this scan, for example when bonded devices cannot
                // be read, are printed and swallowed, so completion handling continues.
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        String name = device.getName();
                        // Only bonds whose device name equals one of these three exact strings are
                        // removed; devices with a null or other name are left bonded.
                        if ("WANNAONE Light Stick".equals(name)
                                || "WANNAONE OTA".equals(name)
                                || "ISCheerBong".equals(name)) {
                            Log.d(TAG, "TWICE LIGHT STICK or TWICE OTA Update name removed");
                            unpairDevice(device);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // removeBond is a hidden BluetoothDevice API, so it is called through reflection.
    private void unpairDevice(BluetoothDevice device) {
        try {
            // A null parameter-type array looks up the no-argument removeBond; a missing method or
            // a failed call is printed and ignored.
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onOtaStateUpdate(State.OtaState state) {
        Log.d(TAG, state.toString());
        // Every state change re-arms the watchdog for 120 s; the completion and abort branches
        // below cancel it again.
        if (ttForUpdateService != null) {
            ttForUpdateService.cancel();
            ttForUpdateService = null;
        }
        ttForUpdateService = new TimerTaskForUpdateService();
        timer.schedule(ttForUpdateService, OTA_UPDATE_FILE_DOWN_TIMEOUT);
        switch (state) {
            case STATE_OTA_INIT_READ_BT_ADDRESS:
                showMessageLog(getResources().getString(R.string.ble_read_btaddress));
                break;
            case STATE_OTA_INIT_READ_XTAL_TRIM:
                showMessageLog(getResources().getString(R.string.ble_read_xlst));
                break;
            case STATE_OTA_SET_MODE:
                showMessageLog(getResources().getString(R.string.ble_boot_loader_mode));
                break;
            case STATE_OTA_INIT_READ_IDENTITY_ROOT:
                showMessageLog(getResources().getString(R.string.ble_read_identity_root));
                break;
            case STATE_OTA_INIT_READ_ENCRYPTION_ROOT:
                // Reaching the encryption root read enables the download button if one exists and
                // logs that OTA has started.
                showMessageLog(getResources().getString(R.string.ble_read_encryption_root));
                if (mDownloadBtn != null) {
                    mDownloadBtn.setEnabled(true);
                }
                showMessageLog(getResources().getString(R.string.ota_started));
                break;
            case STATE_OTA_SET_CURRENT_APP:
                showMessageLog(getResources().getString(R.string.ble_set_onchip_application_desc));
                break;
            case STATE_OTA_SET_TRANSFER_CTRL:
                showMessageLog(getResources().getString(R.string.ble_downloading_desc));
                // The transfer-control state is what triggers the firmware download, merge and
                // first chunk send.
                startDownloading();
                break;
            case STATE_OTA_SET_TRANSFER_COMPLETE:
                showMessageLog(getResources().getString(R.string.ble_download_complete_desc));
                // The watchdog is cancelled first so it cannot show a failure popup over the
                // completion popup.
                if (ttForUpdateService != null) {
                    ttForUpdateService.cancel();
                    ttForUpdateService = null;
                }
                //-- remove bond information
                doRemoveBond();

                // Touches are re-enabled so the completion popup can be dismissed.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Bluetooth is switched off and, 1.5 s later, back on; if the adapter is already
                // off, neither step runs. A null default adapter is checked only in the delayed
                // step.
                if(bluetoothAdapter.isEnabled()){
                    bluetoothAdapter.disable();
                    Log.d(TAG,"ba.disable()");

                    if (mHandler != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                if (adapter != null) {
                                    adapter.enable();
                                }
                            }
                        }, 1500);
                    }

                    // This line is logged immediately; the enable itself runs later from the
                    // posted runnable.
                    Log.d(TAG,"ba.enable()");
                }

                // Reports success with the old and new firmware versions; the response is ignored.
                firmwareStatistics(true);
                createPopup(this, R.drawable.popup_img04, getString(R.string.kSTRING_ALERT_FIRMWARE_COMPLETE), new PopupView.SimpleListener() {
                    @Override
                    public void onClick() {
                        UpdateActivity.this.finish();
                    }
                });
                break;
            case STATE_OTA_PAUSE_DATA_TRANSFER:
                showMessageLog(getResources().getString(R.string.ble_download_paused_desc));
                break;
            case STATE_OTA_ABORT_DATA_TRANSFER:
                showMessageLog(getResources().getString(R.string.ble_download_cancelled_desc));
                // An aborted transfer cancels the watchdog, re-enables touch, reports failure and
                // shows the failed popup that finishes the activity.
                if (ttForUpdateService != null) {
                    ttForUpdateService.cancel();
                    ttForUpdateService = null;
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                firmwareStatistics(false);
                createPopup(this, R.drawable.popup_img04, getString(R.string.kSTRING_ALERT_FIRMWARE_FAILED), new PopupView.SimpleListener() {
                    @Override
                    public void onClick() {
                        UpdateActivity.this.finish();
                    }
                });

                break;
            case STATE_OTA_INIT_READ_CHALLENGE:
                showMessageLog(getResources().getString(R.string.ble_read_challenge_key));
                break;
            case STATE_OTA_WRITE_RESPONSE:
                showMessageLog(getResources().getString(R.string.ble_respond_challenge_key));
                break;
            case STATE_OTA_READ_CS_BLOCK:
                showMessageLog(getResources().getString(R.string.ble_read_cs_block));
                break;
            case STATE_OTA_RECONNECT_GATT:
                showMessageLog(getResources().getString(R.string.reconnect_gatt));
                break;
        }
    }

    @Override
    public void onOtaProgressUpdate(int progress, int total, int sentNumber) {
        Log.d(TAG, "onOtaProgressUpdate progress : " + progress + ", sentNumber : " + sentNumber);
        ((TextView) findViewById(R.id.update_progress_textview)).setText(progress + "%");

        // At 100 % the spinner is replaced by the finish icon and the watchdog is cancelled.
        // Completion handling and its popup come from the STATE_OTA_SET_TRANSFER_COMPLETE state
        // instead.
        if(progress == 100) {
            ImageView iv = this.findViewById(R.id.update_progress_imageview);
            iv.setImageResource(R.drawable.icon_finish);
            iv.setBackground(null);

            TextView titleview = this.findViewById(R.id.update_titleview);
            TextView subtitleview = this.findViewById(R.id.update_subtitleview);

            titleview.setText(getString(R.string.kSTRING_ALERT_FIRMWARE_DONE));
            subtitleview.setText(null);

            TextView progressTextView = this.findViewById(R.id.update_progress_textview);
            progressTextView.setText(null);

            if(ttForUpdateService!=null){
                ttForUpdateService.cancel();
                ttForUpdateService = null;
            }
        } else {
            // Below 100 % each report re-arms the watchdog for 10 s, so a stalled transfer fails
            // 10 s after its last report. This replaces any 120 s task a state change armed.
            if(ttForUpdateService!=null){
                ttForUpdateService.cancel();
                ttForUpdateService = null;
            }
            ttForUpdateService = new TimerTaskForUpdateService();
            timer.schedule(ttForUpdateService, OTA_UPDATE_RAW_TIMEOUT);
        }

        // Logs the percentage alongside the total and sent byte counts, for example
        // "42%,total=1000,sent=420 bytes".
        Log.d(TAG, String.format("%d", progress) + "%," + String.format("total=%d,sent=%d bytes", total, sentNumber));
    }

    @Override
    public void onBondStateUpdate(int bondState) {
        Log.d(TAG, "onBondStateUpdate : " + bondState);
        // Two specific values get their own messages; every other value is logged as the no-bond
        // message.
        if (bondState == 17) {
            showMessageLog(getResources().getString(R.string.ble_bonded_state_desc));
        } else if (bondState == 16) {
            showMessageLog(getResources().getString(R.string.ble_bonding_desc));
        } else {
            showMessageLog(getResources().getString(R.string.ble_nobond_desc));
        }
    }

    @Override
    public void onOtaTransferControlStatus(short statusCode) {
        Log.d(TAG, "onOtaTransferControlStatus : " + statusCode);

        // Only statuses 0 and 1 drive the manager; all other codes are just logged, with unlisted
        // ones logged as unknown.
        switch (statusCode) {
            case 0:
                OtaUpdateManager mgr = OtaUpdateManager.getInstance();
                // Status 0 reads the data transfer characteristic, but only when the bootloader
                // software version is supported.
                if (mgr.getBootloaderSoftwareVersionSupported()) {
                    mgr.readDataTransferCharacteristic();
                }
                break;

            case 1:
                OtaUpdateManager manager = OtaUpdateManager.getInstance();
                // Status 1 with a supported bootloader registers for transfer-control
                // notifications and reads both bootloader versions, then starts OTAU. An
                // unsupported bootloader does nothing here.
                if (manager.getBootloaderSoftwareVersionSupported()) {
                    manager.registerBootloaderTransferControlNotification();
                    manager.readBootloadVersion();
                    manager.readBootloaderSoftwareVersion();

                    // When keys are read from the bootloader, four keys are requested in a fixed
                    // order, each followed by a read of the data transfer characteristic.
                    if (manager.getReadCskeyFromBootloader()) {
                        manager.readCSKeysFromBootloaderService(21, 1);
                        manager.readDataTransferCharacteristic();
                        manager.readCSKeysFromBootloaderService(22, 2);
                        manager.readDataTransferCharacteristic();
                        manager.readCSKeysFromBootloaderService(23, 17);
                        manager.readDataTransferCharacteristic();
                        manager.readCSKeysFromBootloaderService(24, 18);
                        manager.readDataTransferCharacteristic();
                    }

                    // Called directly rather than through the manager; it sets the application id
                    // and transfer control on the UI thread.
                    onOtauStarted();
                }
                break;

            case 15:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_inprogress));
                break;

            case 3:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_paused));
                break;

            case 4:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_completed));
                break;

            case 5:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_failed));
                break;

            case 6:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_aborted));
                break;

            default:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_unknown));
                break;
        }
    }

    @Override
    public void onCsBlockData(byte[] dataFromCsBlock) {
        Log.d(TAG, "onCsBlockData : " + dataFromCsBlock);

        // Null, empty and single-byte blocks are dropped without advancing the read sequence,
        // since the two-byte decodes below index [0] and [1].
        if (dataFromCsBlock == null || dataFromCsBlock.length == 0 || dataFromCsBlock.length == 1) {
            return;
        }

        // The current read state decides how this block is decoded; a null state stops here.
        State.ReadCsBlockState state = State.getReadCsBlockState();
        if (state == null) {
            return;
        }

        switch (state) {
            case READ_CS_BLOCK_BT_ADDRESS:
                String mac = "";
                // The address bytes arrive least significant first and are reversed: {0x11, 0x22,
                // 0x33} builds "33:22:11:".
                for (int i = dataFromCsBlock.length - 1; i >= 0; --i) {
                    mac += String.format("%02X:", dataFromCsBlock[i]);
                }

                // Dropping the trailing colon gives "33:22:11".
                mBtAddress = mac.substring(0, mac.length() - 1);

                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), dataFromCsBlock);
                break;

            case READ_CS_BLOCK_XLST:
                // Little-endian 16-bit value: bytes {0x34, 0x12} give 0x1234, which is 4660.
                mCrystalTrim = ((dataFromCsBlock[1] & 0xFF) << 8) | (dataFromCsBlock[0] & 0xFF);

                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), dataFromCsBlock);
                break;

            case READ_CS_BLOCK_BUILD_ID:
                int csVersion = (((dataFromCsBlock[1] & 0xFF) << 8) | (dataFromCsBlock[0] & 0xFF));

                // The build id is accepted when none was accepted yet (mCSVersion is 0) or when it
                // is not higher than the current one. For example, after 7 is accepted, a later 9
                // is ignored and a later 5 is accepted.
                if ((csVersion <= mCSVersion) || (mCSVersion == DEFAULT_CS_VERSION)) {
                    mCSVersion = csVersion;

                    new LoadCskeysFromXmlFileTask().execute(mCSVersion);
                }
                // Returns without advancing the read sequence; LoadCskeysFromXmlFileTask advances
                // it once the key list loads. A rejected build id leaves the sequence stopped.
                return;

            case READ_CS_BLOCK_IDENTITY_ROOT:
                String uuid = "";
                // Each byte becomes two lowercase hex digits in order: {0x0A, 0xFF} gives "0aff".
                for (byte b : dataFromCsBlock) {
                    uuid += String.format("%02x", b);
                }
                mIdentityRoot = uuid;

                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(), dataFromCsBlock);
                break;

            case READ_CS_BLOCK_ENCRYPTION_ROOT:
                String key = "";
                for (byte b : dataFromCsBlock) {
                    key += String.format("%02x", b);
                }
                mEncryptionRoot = key;

                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf(), dataFromCsBlock);
                break;

            // An unexpected state is logged, but the sequence still advances below.
            default:
                showMessageLog(getResources().getString(R.string.invalid_csblock_id));
                break;
        }

        // Every handled block except the build id moves to the next CS block state and reads it on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OtaUpdateManager.getInstance().setNextReadCsBlockState();
                OtaUpdateManager.getInstance().readNextCsBlock();
            }
        });
    }

    @Override
    public void onOtauEnabled(boolean status) {
        Log.d(TAG, "onOtauEnabled");
        // The status argument is ignored: OTA mode is enabled on every call.
        OtaUpdateManager.getInstance().enableOTAMode();
        showMessageLog(getResources().getString(R.string.ota_started));
    }

    @Override
    public void onOtauStarted() {
        Log.d(TAG, "onOtauStarted");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The application id is set before transfer control is marked in progress, and
                // both calls run on the UI thread.
                setApplicationId();
                OtaUpdateManager.getInstance().setTransferControlInProgress();
            }
        });
    }

    private void loadUserKeyConfiguration() {
        // Confirmation methods 2 and 4 turn host validation on; every other value turns it off.
        if (this.mUserConfig.getConfirmationMethod() == 2
                || this.mUserConfig.getConfirmationMethod() == 4) {
            OtaUpdateManager.getInstance().setHostValidation(true);
        } else {
            OtaUpdateManager.getInstance().setHostValidation(false);
        }
    }

    private void setMergedCskeyValue(int id, byte[] value) {
        // The list is set only by LoadCskeysFromXmlFileTask, so blocks read before it loads are
        // not merged.
        ArrayList<CskeyItem> cskeyList = OtaUpdateManager.getInstance().getCskeyList();
        if (cskeyList == null) {
            return;
        }

        try {
            for (CskeyItem item : cskeyList) {
                if (item.id == id) {
                    // Only the first item with a matching id is used. A fresh item copies its
                    // name, offset and length, so the loaded list is left unchanged.
                    CskeyItem mergedItem = new CskeyItem(item.name, item.id, item.offset, item.length);

                    // Copies the whole block into the new item's value buffer; a block longer than
                    // that buffer throws, and the catch below drops the key.
                    System.arraycopy(value, 0, mergedItem.value, 0, value.length);

                    OtaUpdateManager.getInstance().addMergedCskeyItem(mergedItem);
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure is only logged and the read sequence continues without this key.
            Log.w("OtaUpdateActivity", "Reading CS Block throw exception!");
        }
    }

    private class LoadCskeysFromXmlFileTask extends AsyncTask<Integer, Integer, Boolean> {
        private String mXmlFilepath;

        @Override
        protected Boolean doInBackground(Integer... params) {
            Log.w("OTAUpdateActivity", "Cskey build id is:" + params[0]);
            // Build ids outside 1 to 99 fail the load, for example 0 or 100.
            if (params[0] <= 0 || params[0] >= MAX_CS_KEY_NUMBER) {
                Log.e("OTAUpdateActivity", "Cskey build id is not right," + params[0]);
                return false;
            }

            // An external XML file, when present, replaces the bundled raw key database.
            File xmlFile = new File(CsKeyXmlParser.CSKEY_XML_FILE);

            InputStream is = null;
            try {
                CsKeyXmlParser parser = new CsKeyXmlParser();

                // The label defaults to the resource string and becomes the file path only when
                // the external file is used.
                mXmlFilepath = getResources().getString(R.string.default_cskey_db_xml);

                ArrayList<CskeyItem> list = null;
                if (xmlFile.exists() == true) {
                    is = new FileInputStream(xmlFile);
                    // The external file is parsed for the device's build id, while the bundled
                    // database is parsed with 0.
                    list = (ArrayList<CskeyItem>) (parser.parse(is, params[0]));
                    mXmlFilepath = xmlFile.getPath();
                } else {
                    is = getResources().openRawResource(R.raw.cskey_db);
                    list = (ArrayList<CskeyItem>) (parser.parse(is, 0));
                }

                // The stream is closed on success; every catch below closes it too.
                is.close();

                // An empty or null list counts as failure, so the manager's key list is left as it
                // was.
                if (list != null && list.size() > 0) {
                    OtaUpdateManager.getInstance().setCskeyList(list);
                    return true;
                } else {
                    return false;
                }
            } catch (FileNotFoundException e) {
                // Unable to find the file containing the CS key data.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return false;
                    }
                }
                e.printStackTrace();
                return false;
            } catch (XmlPullParserException e) {
                // Unable to parse the file containing the CS key data.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                e.printStackTrace();
            } catch (IOException e) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                e.printStackTrace();
            }

            // XML and I/O errors fall through to here and also report failure.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only after a successful load does the CS block read move past the build id state.
            if (result) {
                showMessageLog(getResources().getString(R.string.loading_cskey_db_xml) + ":" + mXmlFilepath);

                OtaUpdateManager.getInstance().setNextReadCsBlockState();
                OtaUpdateManager.getInstance().readNextCsBlock();
            } else {
                // A failed load is only logged; no further CS block is read, so the watchdog
                // eventually ends the update.
                Log.w("OtaUpdateActivity", getResources().getString(R.string.cskey_db_xml_io_error));
            }
        }
    }

    private void processConnectionTimeOver() {
        // Runs on the Timer thread, so it only posts a message; the popup is built in
        // OTAUpdateHandler on the main thread.
        mUpdateHandler.sendEmptyMessage(RESULT_OTA_UPDATE_TIMEOVER);
    }

    /**
     * Created in onCreate, so its messages are handled on the main thread; any message code other
     * than RESULT_OTA_UPDATE_TIMEOVER is ignored.
     */
    public class OTAUpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESULT_OTA_UPDATE_TIMEOVER:
                    showAlertUpdate();
                    break;
            }
        }
    }

    private class TimerTaskForUpdateService extends TimerTask {
        public TimerTaskForUpdateService() {
        }

        public void run() {
            // Firing means no callback re-armed the watchdog within its delay.
            processConnectionTimeOver();
        }
    }

    private void showAlertUpdate() {
        // Shared failure path for the watchdog and a failed download: it re-enables touch, reports
        // failure and shows a popup whose button finishes the activity.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        firmwareStatistics(false);
        createPopup(this, R.drawable.popup_img04, getString(R.string.kSTRING_ALERT_FAIL_OTA_UPDATE), new PopupView.SimpleListener() {
            @Override
            public void onClick() {
                UpdateActivity.this.finish();
            }
        });
    }

    private void firmwareStatistics(boolean result){
        // Sends the old and new firmware versions with the result flag; both the success and
        // failure callbacks are empty, so the report never affects the screen.
        APIClient.firmwareStatistics( new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        }, mOldFirmware, mNewFirmware, result);
    }
}
