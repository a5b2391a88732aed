/*
 * Runs the main screen of a Bluetooth light-stick app: it clears cached JSON metadata when the
 * installed app version changes, then checks the store version on a worker thread.
 * UpdateCheckHandler handles that result on the main thread, and either binds BLEService,
 * registers the GATT receiver and refreshes the UI, or offers an app update first.
 * gattUpdateReceiver turns the service's broadcasts into connection state, the firmware version,
 * dialogs and command frames written to the device. When ConnectActivity returns success,
 * doBackgroundVersionCheck fetches app settings, then starts a firmware update, re-reads
 * interactive data, or downloads seat JSON and writes default data to the device. The side menu
 * opens and closes with per-row animations.
 */
package com.gallavik.lightstick.wannaone.Main;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.gallavik.lightstick.wannaone.Base.BaseActivity;
import com.gallavik.lightstick.wannaone.Base.Constants;
import com.gallavik.lightstick.wannaone.Common.CustomViews.Left_ListView_Adapter;
import com.gallavik.lightstick.wannaone.Common.CustomViews.PopupView;
import com.gallavik.lightstick.wannaone.Common.CustomViews.TextureVideoView;
import com.gallavik.lightstick.wannaone.Common.Service.BLEService;
import com.gallavik.lightstick.wannaone.Connect.ConnectActivity;
import com.gallavik.lightstick.wannaone.Helper.APIClient;
import com.gallavik.lightstick.wannaone.Helper.AnimationHelper;
import com.gallavik.lightstick.wannaone.Helper.DownloadHelper;
import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.Helper.MarketVersionChecker;
import com.gallavik.lightstick.wannaone.Place.PlaceActivity;
import com.gallavik.lightstick.wannaone.Place.PlaceResultActivity;
import com.gallavik.lightstick.wannaone.QnA.QnAActivity;
import com.gallavik.lightstick.wannaone.R;
import com.gallavik.lightstick.wannaone.Skin.SkinActivity;
import com.gallavik.lightstick.wannaone.Splash.SplashActivity;
import com.gallavik.lightstick.wannaone.Stadium.StadiumActivity;
import com.gallavik.lightstick.wannaone.Update.UpdateActivity;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 메인 activity
 *
 * BaseActivity를 상속받아 process를 진행하며,
 * 블루투스 서비스 및 GATT in notification 처리 BroadcastReceiver를 사용한다.
 *
 * 스킨정보 Meta 및 좌석정보 json 데이터를 처리한다.
 */

public class MainActivity extends BaseActivity {

    /**
     * Delay in milliseconds between posting a device command and sending it; used by
     * addGetFirmwareVersion, addInteractiveData and addInteractiveDataDefaultWrite.
     */
    private static final long WAIT_PERIOD = 300;

    /**
     * The first three codes are Message.what values handled by UpdateCheckHandler;
     * RESULT_ACTIVITY_CONNECT is the request code for both openConnectActivity overloads and is
     * matched in onActivityResult; REQUEST_SMS_CALL_STATE is matched in
     * onRequestPermissionsResult.
     */
    final int RESULT_DO_NOT_NEED_APP_UPDATE = 0;
    final int RESULT_NEED_APP_UPDATE = 1;
    final int RESULT_NEED_FIRMWARE_UPDATE = 2;
    final int RESULT_ACTIVITY_CONNECT = 10;
    final int REQUEST_SMS_CALL_STATE = 11;

    /**
     * States for mC5state. addInteractiveDataDefaultWrite sets one of these before a default
     * write. ACTION_ADD_INTERACTIVE_DATA reads it to pick the success message, and resets it to
     * C5_STATE_NONE. With C5_STATE_NONE, a success report shows no dialog.
     */
    final int C5_STATE_NONE = 0;
    final int C5_STATE_DATE_CHECK = 1;
    final int C5_STATE_NEW_JSON_SEAT = 2;


    private String TAG = "MainActivity";
    /*사이드(좌측) List View관련 data*/
    private ListView leftListView;
    private Left_ListView_Adapter leftListAdapter;

    /*Bluetooth low energy관련 data*/
    private BLEService leService;
    /**
     * Created on the main thread in onCreate, so every delayed command posted through it runs on
     * the UI thread; the null checks before posting only matter for calls made before onCreate.
     */
    private Handler mHandler;
    private RelativeLayout baseView;
    Context mContext;
    /**
     * Created in onCreate on the main thread, so messages sent from the store-check thread and
     * from HTTP callbacks are handled on the UI thread, where dialogs can be shown.
     */
    private UpdateCheckHandler mUpdateHandler;
    /**
     * Shared 20-byte command buffer used by every write except the default interactive write. Each
     * command sets only its leading bytes and the buffer is never cleared, so bytes past the
     * current command keep whatever an earlier command left there.
     */
    byte[] value;
    /**
     * Width of the side panel in pixels, measured once on the first window focus; it is 0 until
     * then because views have no size before layout.
     */
    float leftViewWidth;
    /**
     * isConnected is set only by the GATT receiver: true on services discovered, false on
     * disconnect. SMS and call broadcasts are ignored while isPush is false.
     */
    boolean isOpenLeftView = false;
    boolean isConnected = false;
    boolean isFirstLaunched = false;
    boolean isPush = false;
    /**
     * Version reported by the device through ACTION_FIRMWARE_VERSION, compared with the server
     * version in checkVersion and doBackgroundVersionCheck and passed to UpdateActivity as
     * FIRMWARE_OLD_VER.
     */
    private String mFirmwareVersion = "1.0.0";
    /**
     * Latest firmware version from the server, set by checkVersion and needAppUpdate and passed to
     * UpdateActivity as FIRMWARE_NEW_VER.
     */
    private String mServerVersion = "1.0.0";
    /**
     * True between onResume and onPause. Most receiver dialogs are shown only while it is true,
     * and the custom-data branch also needs it to start a default write.
     */
    private boolean mIsResume = false;
    /**
     * True from getVersionCheck until UpdateCheckHandler handles the result; while set, onResume
     * skips refreshMainUI, because processRegistBLEandRefreshUI will refresh once the check ends.
     */
    private boolean mIsDoingAppVersionCheck = false;

    private TextureVideoView leftVideoView;
    private RelativeLayout leftView = null;

    private int mC5state = C5_STATE_NONE;

    /**
     * The download overlay stays up for at least two seconds. isTwoSecond marks that the timer has
     * fired, and isDownloadEnd marks that the network work is done. Whichever of
     * mDownloadCheckRunnable or the completing callback runs second hides the overlay, and it
     * shows the failure popup if isDownloadFail is set.
     */
    private boolean isTwoSecond = false;
    private boolean isDownloadEnd = false;
    private boolean isDownloadFail = false;
    /**
     * Seat file version from the latest settings reply; it is saved as the stored seat version
     * only after the seat download succeeds, so a failed download is retried on the next check.
     */
    private String mNewSeatFileVersion = "";

    /**
     * Kept so that a download still running when a new check starts can be cancelled before a new
     * task is created.
     */
    private DownloadConcertSeatsTask mDownloadConcertSeatsTask;
    private BluetoothDevice mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both handlers are created before getVersionCheck, because its worker thread posts to
        // mUpdateHandler. lastAppVersionCheck runs before anything loads the local JSON, and the
        // splash activity is started on top of this one. BLEService is bound only later, by
        // registBLEService.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mUpdateHandler = new UpdateCheckHandler();
        mHandler = new Handler();

        startActivity(new Intent(MainActivity.this, SplashActivity.class));
        mIsResume = false;
        mContext = MainActivity.this;
        value = new byte[20];
        isConnected = false;
        mC5state = C5_STATE_NONE;

        lastAppVersionCheck();
        initBaseView();
        initListView();
        refreshUI();

        getVersionCheck();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 이전버전의 앱에서 업데이트 된 apk로 업데이트 된 경우 skin_version.json 등을 삭제
     */
    private void lastAppVersionCheck() {

        // If the stored last-run version differs from the installed versionName, the three cached
        // version JSON files are removed so they are downloaded again. The new version is then
        // stored, so this happens once per install of a new version.
        GeneralHelper generalHelper = GeneralHelper.from(this);

        String appVersion = "";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // TextUtils.equals treats two nulls as equal and a null against a non-null as different.
        if(!TextUtils.equals(generalHelper.getLastAppVersionCheck(), appVersion)){
            DownloadHelper.getInstance(mContext).removeLocalVersion(Constants.MAIN_JSON_NAME);
            DownloadHelper.getInstance(mContext).removeLocalVersion(Constants.SKIN_JSON_NAME);
            DownloadHelper.getInstance(mContext).removeLocalVersion(Constants.CONCERT_JSON_NAME);
            generalHelper.setLastAppVersionCheck(appVersion);
        }

    }

    /**
     * 스킨 리소스 정보 downloading ==> 로컬에 저장된 meta와 비교판단하여 업데이트 여부를 결정
     */
    private void downloadSkinMeta() {
        // The meta request is asynchronous; the success handler moves file work off the UI thread
        // with AsyncTask.execute. The server copy replaces the local one when there is no local
        // copy, or when either its id or its updated value is larger. Example: local id 3 updated
        // 100, server id 3 updated 120, so the file is rewritten and the skin-download flag set
        // true.
        Log.d(TAG, "다운로드 확인");
        APIClient.skinVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            JSONObject local = DownloadHelper.getInstance(MainActivity.this).loadLocalVersion(Constants.SKIN_JSON_NAME);
                            long id = response.getLong("id");
                            long updated = response.getLong("updated");

                            // Any exception, such as a missing id or updated key or a failed
                            // write, lands in the catch below and sets the skin-download flag to
                            // false.
                            if (local == null || id > local.getLong("id") || updated > local.getLong("updated")) {
                                DownloadHelper.getInstance(MainActivity.this).writeFile(response.toString().getBytes(), Constants.SKIN_JSON_NAME);
                                GeneralHelper.getInstance(MainActivity.this.mContext).setSkinDownload(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            GeneralHelper.getInstance(MainActivity.this.mContext).setSkinDownload(false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request only logs; the local meta and the skin-download flag are left
                // as they were.
                Log.d(TAG, "다운로드 실패, 인터넷연결 오류 또는 서버오류");
            }
        });
    }

    /**
     * The store lookup does network I/O, so it runs on a plain thread. The only way back to the UI
     * is the message posted to mUpdateHandler. mIsDoingAppVersionCheck is set first so that an
     * onResume during the lookup does not refresh early.
     */
    private void getVersionCheck(){
        mIsDoingAppVersionCheck = true;
        new Thread() {
            @Override
            public void run() {

                String storeVer = MarketVersionChecker.getMarketVersion(getPackageName());  // 마켓 버전 체크
                String appVer = ""; // 기기에 설치된 버전 체크
                try {
                    appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The store version and the installed versionName are compared part by part as
                // numbers. A null store version, meaning the check returned nothing, counts as no
                // update needed.
                if (storeVer == null || compareVersion(storeVer, appVer) <= 0) {
                    Message msg = mUpdateHandler.obtainMessage();
                    msg.what = RESULT_DO_NOT_NEED_APP_UPDATE;
                    mUpdateHandler.sendMessage(msg);
                } else {
                    Message msg = mUpdateHandler.obtainMessage();
                    msg.what = RESULT_NEED_APP_UPDATE;
                    mUpdateHandler.sendMessage(msg);
                }

            }
        }.start();
    }

    /**
     * The touch listener returns true, so the download overlay consumes every touch and nothing
     * beneath it reacts while it is visible.
     */
    public void refreshUI(){

        LinearLayout downloadView = findViewById(R.id.downloadView);
        downloadView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    @Override
    public void finish() {
        // These calls need the binding and registration made by registBLEService; if they were
        // never made, unbindService and unregisterReceiver throw IllegalArgumentException.
        // onDestroy repeats the release only when the activity is not finishing.
        unbindService(this.serviceConnection);
        unregisterReceiver(this.gattUpdateReceiver);
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
        super.finish();
    }

    /**
     * 블루투스 서비스로부터 데이터 수신을 위한 ServiceConnection 생성 /사용
     * 개별적으로 Activity별로 만들어도 되고, 한번 만들어서 사용해도 무방하다.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Callback handed to the service; here it only logs the string the service sends.
        private BLEService.ICallback mCallback = new BLEService.ICallback() {
            @Override
            public void sendData(String string) {
                Log.d(TAG, "MainActivity, Service Callback : " + string);
            }
        };

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The LocalBinder cast works because BLEService runs in this process. The callback is
            // registered even when initialize fails. If an address from an earlier connection is
            // stored, a popup offers to reconnect, and Yes opens ConnectActivity with that
            // address; its result comes back to onActivityResult.
            leService = ((BLEService.LocalBinder) service).getService();
            if (!leService.initialize()) {
                Log.d(TAG, "Unable to initialize Bluetooth");
            }
            leService.registerCallback(mCallback);
            final String lastDeviceAddress = GeneralHelper.from(MainActivity.this).getLastDevice();
            Log.d(TAG, "lastDeviceAddress : " + lastDeviceAddress);
            if (lastDeviceAddress != null) {
                PopupView popup = createPopup(MainActivity.this);
                popup.setIcon(R.drawable.popup_img01);
                popup.setMessage1(getString(R.string.kSTRING_ALERT_RECONNECT));
                popup.setLeftButton(R.string.kSTRING_ALERT_NO, null);
                popup.setRightButton(R.string.kSTRING_ALERT_YES, new PopupView.SimpleListener() {
                    @Override
                    public void onClick() {
                        // 연결 시도
                        openConnectActivity(lastDeviceAddress);
                    }
                });
            }
            Log.d(TAG, "Service Connected, MainActivity");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared when the service process dies unexpectedly; a normal unbindService does not
            // call this method.
            leService = null;
            Log.d(TAG, "Service Disconnected, MainActivity");
        }
    };

    /**
     * GATT 이벤트 수신 BroadcastReceiver
     * BLEService 와 연결하여 데이터를 주고받기 위해서 사용되는 리시버
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Each branch matches one action added in makeGattUpdateIntentFilter; an action
            // missing from the filter never reaches this method.
            final String action = intent.getAction();
            if ("com.isung.example.ble.scan0000.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "gattUpdateReceiver, GATT_CONNECTED");
            } else if ("com.isung.example.ble.scan0000.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "gattUpdateReceiver, GATT_DISCONNECTED");
                // On disconnect the flag is cleared before checkBluetooth redraws the menu, and
                // the GATT client is closed.
                isConnected = false;
                checkBluetooth();
                leService.close();
            } else if ("com.isung.example.ble.scan0000.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "gattUpdateReceiver, GATT_SERVICE_DISCOVERED");
                // The stick counts as connected only once its services are discovered, because
                // commands can be written only then; the firmware version is requested 300 ms
                // later.
                isConnected = true;
                checkBluetooth();
                addGetFirmwareVersion();
            } else if ("com.isung.example.ble.scan0000.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, "gattUpdateReceiver, DATA_AVAILABLE");
            } else if ("com.isung.example.ble.scan0000.ACTION_BATTERY_RESIDUAL".equals(action)) {
                // The battery level arrives as a hexadecimal string; for example "5A" parses to
                // 90, which is shown between the prefix and suffix strings.
                int battery = Integer.parseInt(intent.getStringExtra("BLE_BATTERY_RESIDUAL"),16);
                PopupView popup = createPopup(MainActivity.this);
                popup.setIcon(R.drawable.popup_img02);
                popup.setMessage1(getString(R.string.kSTRING_ALERT_BATTERY_PREFIX) + battery + getString(R.string.kSTRING_ALERT_BATTERY_SUFFIX), 20, Typeface.BOLD);
                popup.setMessage2(getString(R.string.kSTRING_ALERT_BATTERY_INFO));
            } else if ("com.isung.example.ble.scan0000.ACTION_FIRMWARE_VERSION".equals(action)){
                Log.d(TAG, "mFirmware version : " + intent.getStringExtra("BLE_FIRMWARE_VERSION"));
                mFirmwareVersion = intent.getStringExtra("BLE_FIRMWARE_VERSION");
            } else if ("com.isung.example.ble.scan0000.ACTION_REQUEST_SEAT".equals(action)){
                Log.d("test", intent.getStringExtra("BLE_REQUEST_SEAT"));
                Log.d("test", intent.getStringExtra("SEAT_SECTOR") + "구역"
                        + intent.getStringExtra("SEAT_ROW") +"열"
                        + intent.getStringExtra("SEAT_SEAT") + "번");
            } else if("com.isung.example.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA".equals(action)){
                Log.d("data", "ACTION_ADD_INTERACTIVE_DATA");
                String interactiveData = intent.getStringExtra("BLE_ADD_INTERACTIVE_DATA");
                Log.d("data", "" + interactiveData);
                // The extra holds space-separated tokens, and only the first, the result flag, is
                // read here. The whole branch is skipped while the activity is paused, and in that
                // case mC5state is not reset.
                String[] writeData = interactiveData.split(" ");
                String defaultWrite = writeData[0];

                if(mIsResume){

                    // A flag of 1 replaces the stored ConcertAllData with a new, empty one, then
                    // picks a success message from mC5state. Any other integer shows the
                    // write-failed dialog, and a non-integer flag throws NumberFormatException.
                    if(Integer.parseInt(defaultWrite) == 1){
                        StadiumActivity.ConcertAllData concertAllData = new StadiumActivity.ConcertAllData();
                        GeneralHelper generalHelper = GeneralHelper.getInstance(MainActivity.this);
                        generalHelper.setConcertAllData(concertAllData);

                        if(mC5state == C5_STATE_DATE_CHECK) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                            builder.setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_DEFAULT_WRITE_SUCCESS))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                        if(mC5state == C5_STATE_NEW_JSON_SEAT){

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                            builder.setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_NEW_JSON_SUCCESS))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }


                        mC5state = C5_STATE_NONE;


                    } else {
                        //false

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                        builder.setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_DEFAULT_WRITE_FAIL))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });

                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                }


            } else if("com.isung.example.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA".equals(action)){
                Log.d("data", "ACTION_REQUEST_INTERACTIVE_DATA");
                // The extra must split into at least 13 space-separated tokens, a result flag
                // followed by twelve values, or the indexing below throws
                // ArrayIndexOutOfBoundsException.
                String interactiveData = intent.getStringExtra("BLE_REQUEST_INTERACTIVE_DATA");
                String[] readData = interactiveData.split(" ");
                String defaultWrite = readData[0];
                String customCheerBong1 = readData[1];
                String customCheerBong2 = readData[2];
                String customCheerBong3 = readData[3];
                String customCheerBong4 = readData[4];
                String customCheerBong5 = readData[5];
                String customCheerBong6 = readData[6];
                String customCheerBong7 = readData[7];
                String customCheerBong8 = readData[8];
                String customCheerBong9 = readData[9];
                String customCheerBong10 = readData[10];
                String customCheerBong11 = readData[11];
                String customCheerBong12 = readData[12];

                GeneralHelper generalHelper = GeneralHelper.getInstance(MainActivity.this);
                StadiumActivity.ConcertAllData concertAllData = generalHelper.getConcertAllData();

                Log.d("data", "ACTION_REQUEST_INTERACTIVE_DATA interactiveData = " + interactiveData);

                Log.d("data", "ACTION_REQUEST_INTERACTIVE_DATA mConcertAllData.getControlData() = " + concertAllData.getControlData());


                // A stored ConcertAllData with no control data ends handling here without any
                // dialog. controlData needs at least 12 entries, or the comparisons below index
                // past its end.
                if(concertAllData != null && !TextUtils.isEmpty(concertAllData.getControlData())){
                    // Element k of the comma-split control data is compared with token k+1 of the
                    // device reply.
                    String[] controlData = concertAllData.getControlData().split(",");

                    if(Integer.parseInt(defaultWrite) == 1){
                        Log.e("data", "ACTION_REQUEST_INTERACTIVE_DATA data1 = " + defaultWrite);

                        boolean hasCustomData = false;

                        // hasCustomData becomes true as soon as any of the 12 values is
                        // non-zero. It stays false only when all twelve parse to 0, and a
                        // non-number in any field throws NumberFormatException.
                        if(Integer.parseInt(customCheerBong1) == 0 && Integer.parseInt(customCheerBong2) == 0 && Integer.parseInt(customCheerBong3) == 0
                                && Integer.parseInt(customCheerBong4) == 0 && Integer.parseInt(customCheerBong5) == 0 && Integer.parseInt(customCheerBong6) == 0
                                && Integer.parseInt(customCheerBong7) == 0 && Integer.parseInt(customCheerBong8) == 0 && Integer.parseInt(customCheerBong9) == 0
                                && Integer.parseInt(customCheerBong10) == 0 && Integer.parseInt(customCheerBong11) == 0 && Integer.parseInt(customCheerBong12) == 0){

                            hasCustomData = false;
                        }else {
                            hasCustomData = true;
                        }

                        // With custom values present, a valid ticket and the screen resumed, the
                        // device gets a default write tagged C5_STATE_DATE_CHECK. Its result is
                        // reported later as ACTION_ADD_INTERACTIVE_DATA. Otherwise the reply is
                        // compared with the stored control data.
                        if(hasCustomData && generalHelper.ticketValidData() && mIsResume == true){
                            Log.d("test", "addInteractiveData C5_STATE_DATE_CHECK ");
                            addInteractiveDataDefaultWrite(C5_STATE_DATE_CHECK);
                        }else{

                            boolean isSameData = false;

                            // Here defaultWrite has already parsed to 1, but this is a text
                            // comparison, so a field such as "01" leaves isSameData false and
                            // the mismatch dialog is shown even if every value matches.
                            if(TextUtils.equals("1", defaultWrite)){
                                isSameData = true;
                            }else{
                                Log.e("data"," data1 = " + defaultWrite );
                                isSameData = false;
                            }
                            // Example: stored control "3,0,0,0,0,0,0,0,0,0,0,0" against reply "1 3
                            // 0 0 0 0 0 0 0 0 0 0 0" matches in every field, so no dialog appears;
                            // a reply of "1 4 0 ..." clears isSameData at this first check.
                            if(TextUtils.equals(controlData[0], customCheerBong1)){

                            }else {
                                Log.e("data","controlData[0] = " + controlData[0] + " data2 = " + customCheerBong1 );
                                isSameData = false;
                            }
                            if(TextUtils.equals(controlData[1], customCheerBong2)){

                            }else {
                                Log.e("data","controlData[1] = " + controlData[1] + " data3 = " + customCheerBong2 );
                                isSameData = false;
                            }
                            if(TextUtils.equals(controlData[2], customCheerBong3)){

                            }else {
                                Log.e("data","controlData[2] = " + controlData[2] + " data4 = " + customCheerBong3 );
                                isSameData = false;
                            }
                            if(TextUtils.equals(controlData[3], customCheerBong4)){

                            }else {
                                Log.e("data","controlData[3] = " + controlData[3] + " data5 = " + customCheerBong4 );
                                isSameData = false;
                            }
                            if(TextUtils.equals(controlData[4], customCheerBong5)){

                            }else {
                                Log.e("data","controlData[4] = " + controlData[4] + " data6 = " + customCheerBong5 );
                                isSameData = false;
                            }
                            if(TextUtils.equals(controlData[5], customCheerBong6)){

                            }else {
                                Log.e("data","controlData[5] = " + controlData[5] + " data7 = " + customCheerBong6 );
                                isSameData = false;
                            }
                            if(TextUtils.equals(controlData[6], customCheerBong7)){

                            }else {
                                Log.e("data","controlData[6] = " + controlData[6] + " data8 = " + customCheerBong7 );
                                isSameData = false;
                            }
                            if(TextUtils.equals(controlData[7], customCheerBong8)){

                            }else {
                                Log.e("data","controlData[7] = " + controlData[7] + " data9 = " + customCheerBong8 );
                                isSameData = false;
                            }
                            if(TextUtils.equals(controlData[8], customCheerBong9)){

                            }else {
                                Log.e("data","controlData[8] = " + controlData[8] + " data10 = " + customCheerBong9 );
                                isSameData = false;
                            }
                            if(TextUtils.equals(controlData[9], customCheerBong10)){

                            }else {
                                Log.e("data","controlData[9] = " + controlData[9] + " data11 = " + customCheerBong10 );
                                isSameData = false;
                            }
                            if(TextUtils.equals(controlData[10], customCheerBong11)){

                            }else {
                                Log.e("data","controlData[10] = " + controlData[10] + " data12 = " + customCheerBong11 );
                                isSameData = false;
                            }
                            if(TextUtils.equals(controlData[11], customCheerBong12)){

                            }else {
                                Log.e("data","controlData[11] = " + controlData[11] + " data13 = " + customCheerBong12 );
                                isSameData = false;
                            }

                            // isSameData stays true only when the flag reads exactly "1" and
                            // all twelve fields equal the stored control data. Any single mismatch
                            // shows the dialog, and only while the activity is resumed.
                            if(isSameData == false && mIsResume){
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                                builder.setMessage(getString(R.string.kSTRING_ALERT_DIFFERENT_INTERACTIVIE_DATA))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                    }
                                                });

                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }else {

                        // A result flag other than 1 shows the read-failed dialog, and unlike the
                        // other dialogs here it does not check mIsResume.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                        builder.setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_READ_FAIL))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });

                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                }

            } else if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                Log.d(TAG, "** pairing request**");
                try {
                    // Do not bond automatically
                    mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    final int pin = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0);
                    Log.d(TAG, "PIN :  " + pin);
                    Log.d(TAG, "BONDED : " + mDevice.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("com.isung.example.ble.scan0000.ACTION_SMS_RECEIVED")) {
                // SMS and call events are forwarded to the stick only when isPush is set, each as
                // a short frame written into the shared buffer.
                if(!isPush){
                    return;
                }
                value[0] = (byte) 0xFF;
                value[1] = (byte) 0xA7;
                value[2] = (byte) 0x00;
                value[3] = (byte) 0xFF;
                leService.writeRXCharacteristic(value);
                Log.d(TAG, "received sms");
            } else if (intent.getAction().equals("com.isung.example.ble.scan0000.ACTION_CALL_STATE_RINGING")) {
                if(!isPush){
                    return;
                }
                value[0] = (byte) 0xFF;
                value[1] = (byte) 0xA6;
                value[2] = (byte) 0x01;
                value[3] = (byte) 0x01;
                value[4] = (byte) 0xFF;
                leService.writeRXCharacteristic(value);
                Log.d(TAG, "received call");
            } else if (intent.getAction().equals("com.isung.example.ble.scan0000.ACTION_CALL_STATE_OFFHOOK")
                    || intent.getAction().equals("com.isung.example.ble.scan0000.ACTION_CALL_STATE_IDLE")) {
                if(!isPush){
                    return;
                }
                value[0] = (byte) 0xFF;
                value[1] = (byte) 0xA6;
                value[2] = (byte) 0x01;
                value[3] = (byte) 0x00;
                value[4] = (byte) 0xFF;
                leService.writeRXCharacteristic(value);
                Log.d(TAG, "offhook call");
            } else if (intent.getAction().equals("com.isung.example.ble.scan0000.ACTION_ADD_SEAT")) {
                // A seat is sent only while connected. The seat number is split into hundreds and
                // remainder, so 1234 becomes 12 and 34. The byte casts keep only the low 8 bits,
                // so sector 300 is sent as 44.
                if(!isConnected){
                    createPopup(MainActivity.this, R.drawable.popup_img01,getString(R.string.kSTRING_ALERT_FIRST_CONNECT));
                    return;
                }
                int sector = intent.getIntExtra("sector", 0);
                int row = intent.getIntExtra("row", 0);
                int seat = intent.getIntExtra("seat", 0);
                int highSeatNum = seat / 100;
                int lowSeatNum = seat % 100;
                value[0] = (byte) 0xFF;
                value[1] = (byte) 0xC1;
                value[2] = (byte) 0x04;
                value[3] = (byte) sector;
                value[4] = (byte) row;
                value[5] = (byte) highSeatNum;
                value[6] = (byte) lowSeatNum;
                value[7] = (byte) 0xFF;
                leService.writeRXCharacteristic(value);
                Log.d("test", "add a seat" + sector + "-" + row + "-" + highSeatNum + "-" + lowSeatNum);
            }
        }
    };

    /**
     * Lists every action the receiver branches on; a new branch in onReceive also needs its action
     * added here.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_BATTERY_RESIDUAL");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_FIRMWARE_VERSION");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_SMS_RECEIVED");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_CALL_STATE_IDLE");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_CALL_STATE_RINGING");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_CALL_STATE_OFFHOOK");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_ADD_SEAT");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_REQUEST_SEAT");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA");
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        return intentFilter;
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // The flag is set after super.onResume so that dialogs triggered from here on are allowed.
        // While the store check is still running, the refresh is left to
        // processRegistBLEandRefreshUI.
        mIsResume = true;
        if(!mIsDoingAppVersionCheck) {
            refreshMainUI();
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Cleared on pause so that receiver broadcasts arriving in the background do not open most
        // of the dialogs.
        mIsResume = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finish() releases the service and receiver; a destroy without it releases them here.
        if (!isFinishing() && leService != null) {
            unbindService(this.serviceConnection);
            unregisterReceiver(this.gattUpdateReceiver);
        }
        // Playback is stopped and the reference dropped, so later open or close calls find no
        // video view.
        if(leftVideoView != null){
            leftVideoView.stopPlayback();
            leftVideoView = null;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "CDA onBackPressed Called");
        // Back sends the user to the home screen instead of finishing, so this activity stays
        // alive with its service binding and receiver.
        Intent setIntent = new Intent(Intent.ACTION_MAIN);
        setIntent.addCategory(Intent.CATEGORY_HOME);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(setIntent);
    }

    /**
     * Skin indexes below 100 are 1-based into the downloaded meta's images array, so index 1 reads
     * images[0]. Index 0 or one past the array throws JSONException, which is caught and leaves
     * the image unchanged. Index 100 and above use one fixed image.
     */
    public void refreshSkin() {
        GeneralHelper generalHelper = GeneralHelper.from(this);
        int idx = generalHelper.getCurrentSkinIdx();
        ImageView bgImageView = findViewById(R.id.main_bg_imageview);
        Log.d(TAG, "bgImageView : " + bgImageView.getWidth() + ", " + bgImageView.getHeight());
        Log.d(TAG, "skinIdx : " + idx);
        if (idx < 100) {
            JSONObject versionData = DownloadHelper.getInstance(mContext).loadLocalVersion(Constants.SKIN_JSON_NAME);
            if (versionData != null) {
                try {
                    JSONArray jsonImages = versionData.getJSONArray("images");
                    JSONObject bgImageInfo = jsonImages.getJSONObject(idx - 1);
                    String fileName = bgImageInfo.getString("backgroundName");
                    File filesDir = getFilesDir();
                    String basePath = filesDir.getCanonicalPath() + File.separator;
                    // The file name comes from downloaded JSON, so its canonical path must stay
                    // inside the files directory. "bg1.png" passes, while "../x.png" resolves
                    // outside it, and that file is only logged, not loaded.
                    if (new File(filesDir, fileName).getCanonicalPath().startsWith(basePath)) {
                        mImageLoader.displayImage("file://" + getFilesDir() + "/" + fileName, bgImageView);
                        Log.d(TAG, "load from local disk");
                    } else {
                        Log.d(TAG, "invalid background file name : " + fileName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no local meta, the skin index is added to a resource id; for example, index
                // 3 gives bg_default_play_green + 2.
                bgImageView.setImageResource(R.drawable.bg_default_play_green
                        + (idx - 1));  // R에 등록된 순서대로 resource 값이 정해진다
                Log.d(TAG, "load from resource");
            }
        } else {
            bgImageView.setImageResource(R.drawable.bg_skin_image);
        }

    }

    public void checkBluetooth(){
            // Broadcast callbacks can call this from other code paths, so the update is posted to
            // the UI thread. Setting the adapter again makes the list redraw its rows.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(leftListAdapter !=null){
                        leftListAdapter.btConnectUiChange(isConnected);
                        leftListAdapter.notifyDataSetChanged();
                        leftListView.setAdapter(leftListAdapter);
                    }
                }
            });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Views have a size only after layout, so the panel width is read on the first window
        // focus and never again.
        if (!isFirstLaunched) {
            isFirstLaunched = true;
            getRelativeLayoutInfo();
        }
    }

    private void getRelativeLayoutInfo() {
        RelativeLayout left_layout = findViewById(R.id.left_layout);
        leftViewWidth = left_layout.getWidth();
        Log.d(TAG, "leftviewWidth : " + leftViewWidth);
    }

    /*리스트 및 사이드메뉴뷰에 대한 초기화*/
    public void initListView() {
        leftView = findViewById(R.id.left_layout);

        // The adapter starts with the connection state at creation, which is false; later changes
        // reach it through checkBluetooth.
        leftListAdapter = new Left_ListView_Adapter(getApplicationContext(), isConnected);

        leftVideoView = findViewById(R.id.left_video_view);
        leftVideoView.setVideoPath("android.resource://" + getPackageName() + "/" + R.raw.left_tail);
        // The side-panel video loops once prepared; it is started in openLeftView and paused when
        // the panel closes.
        leftVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });

        leftListView = findViewById(R.id.left_listview);
        leftListView.setAdapter(leftListAdapter);
        leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions map to fixed actions in the order 0 to 6. Disconnecting also
                // clears the stored last device, so no reconnect prompt appears the next time the
                // service connects.
                if (position == 0) { // BT Connection
                    if (isConnected) {
                        PopupView popup = createPopup(MainActivity.this);
                        popup.setIcon(R.drawable.popup_img05);
                        popup.setMessage1(getString(R.string.kSTRING_QUESTION_DISCONNECT));
                        popup.setLeftButton(R.string.kSTRING_ALERT_CANCEL, null);
                        popup.setRightButton(R.string.kSTRING_ALERT_DISCONNECT, new PopupView.SimpleListener() {
                            @Override
                            public void onClick() {
                                leService.disconnect();
                                GeneralHelper.from(MainActivity.this).setLastDevice(null);
                            }
                        });
                    } else {
                        openConnectActivity();
                    }

                } else if (position == 1) {  // Skin select
                    openSkinActivity();
                } else if (position == 2) { // Battery
                    doBattery(null);
                } else if (position == 3) { // Place
                    doPlace();
                } else if (position == 4) { // Youtube
                    doYoutube(null);
                } else if (position == 5) { // Firmware
                    doFirmware(null);
                } else if( position == 6){
                    openQnaActivity();
                }
            }
        });
        leftListAdapter.notifyDataSetChanged();
    }

    /*백그라운드용 베이스 View 및 dim View 초기화*/
    public void initBaseView() {
        baseView = findViewById(R.id.base_layout);
        ImageView dimView = findViewById(R.id.main_dim_view);
        AnimationHelper.getInstance().alphaAnimation(dimView, false, 0);
    }

    /**
     * The duration argument is not used: the panel video fades in over 500 ms. Only rows currently
     * laid out are animated, each sliding in from half its width to the left and half its height
     * above its place.
     */
    private void openLeftView(int duration) {
        if (leftView == null) {
            return;
        }
        isOpenLeftView = true;
        leftView.setVisibility(View.VISIBLE);
        leftVideoView.start();
        Animation an = new Animation() {
            @Override
            public void initialize(int width, int height, int parentWidth, int parentHeight) {
                super.initialize(width, height, parentWidth, parentHeight);
                // Setting alpha to 0 in initialize keeps the first frame from flashing the fully
                // opaque video before the fade starts.
                leftVideoView.setAlpha(0f);
                setAnimationListener(animationListener);
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                leftVideoView.setAlpha(interpolatedTime);
            }

            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    leftVideoView.setAlpha(1f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };
        };
        an.setDuration(500);
        leftView.startAnimation(an);

        // Only the rows that are currently laid out are animated, and each row's target Y is i
        // times its own height, so this assumes equal row heights.
        for (int i = 0; i < leftListView.getChildCount(); i++) {
            final View itemView = leftListView.getChildAt(i);
            // Example: with 100-pixel rows, row 2 moves from y 150 to y 200 and from x minus half
            // its width to 0.
            final float endPosY = i * itemView.getHeight();
            final float startPosY = endPosY - 0.5f * itemView.getHeight();
            Animation buttonAn = new Animation() {
                float mInterpolatedTime;
                float startX, startY, endX, endY;
                float startAlpha, endAlpha;

                @Override
                public void initialize(int width, int height, int parentWidth, int parentHeight) {
                    super.initialize(width, height, parentWidth, parentHeight);
                    startX = -0.5f * itemView.getWidth();
                    startY = startPosY;
                    endX = 0;
                    endY = endPosY;
                    startAlpha = 0f;
                    endAlpha = 1f;
                    // On the UI thread, runOnUiThread runs the block at once; from any other
                    // thread it is posted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemView.setX(startX);
                            itemView.setY(startY);
                            itemView.setAlpha(startAlpha);
                        }
                    });
                }

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    mInterpolatedTime = interpolatedTime;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemView.setX(startX + (endX - startX) * mInterpolatedTime);
                            itemView.setY(startY + (endY - startY) * mInterpolatedTime);
                            itemView.setAlpha(startAlpha + (endAlpha - startAlpha) * mInterpolatedTime);
                        }
                    });
                }

                // finalize is called by the garbage collector, not at the end of the animation.
                // The final applyTransformation call, with interpolatedTime 1, is what leaves each
                // row at its end position and alpha.
                @Override
                protected void finalize() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemView.setX(endX);
                            itemView.setY(endY);
                            itemView.setAlpha(endAlpha);
                        }
                    });
                }
            };
            // Rows start 100 ms apart, and lower rows run shorter. With 7 rows, row 0 starts at
            // 100 ms and runs 300 ms, while row 6 starts at 700 ms and runs 300 × 1/7 ≈ 42 ms.
            buttonAn.setStartOffset(100 + 100 * i);
            buttonAn.setDuration((int) ((float) (leftListView.getCount() - i) / leftListView.getCount() * 300f));
            itemView.startAnimation(buttonAn);
        }
    }

    private void closeLeftView(int duration) {
        if (leftView == null) {
            return;
        }
        isOpenLeftView = false;

        // A duration of 0, as passed by refreshMainUI, hides the panel at once; any other value
        // runs the fixed 300 ms fade, after which the video is paused and the panel hidden.
        if (duration == 0) {
            leftVideoView.setAlpha(0f);
            leftVideoView.pause();
            leftView.setVisibility(View.INVISIBLE);
            return;
        }

        Animation an = new Animation() {
            @Override
            public void initialize(int width, int height, int parentWidth, int parentHeight) {
                super.initialize(width, height, parentWidth, parentHeight);
                leftVideoView.setAlpha(1f);
                setAnimationListener(animationListener);
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                leftVideoView.setAlpha(1f - interpolatedTime);
            }

            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    leftVideoView.setAlpha(0f);
                    leftVideoView.pause();
                    leftView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };
        };
        an.setDuration(300);
        leftView.startAnimation(an);

        // The loop runs over the adapter count, but getChildAt returns null for rows that are not
        // laid out, and those are skipped.
        for (int i = 0; i < leftListView.getCount(); i++) {
            final View itemView = leftListView.getChildAt(i);
            if (itemView == null)
                continue;
            final float startPosY = i * itemView.getHeight();
            final float endPosY = startPosY - 0.5f * itemView.getHeight();
            Animation buttonAn = new Animation() {
                float mInterpolatedTime;
                float startX, startY, endX, endY;
                float startAlpha, endAlpha;

                @Override
                public void initialize(int width, int height, int parentWidth, int parentHeight) {
                    super.initialize(width, height, parentWidth, parentHeight);
                    startX = 0;
                    startY = startPosY;
                    endX = -0.5f * itemView.getWidth();
                    endY = endPosY;
                    startAlpha = 1f;
                    endAlpha = 0f;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemView.setX(startX);
                            itemView.setY(startY);
                            itemView.setAlpha(startAlpha);
                        }
                    });
                }

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    mInterpolatedTime = interpolatedTime;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemView.setX(startX + (endX - startX) * mInterpolatedTime);
                            itemView.setY(startY + (endY - startY) * mInterpolatedTime);
                            itemView.setAlpha(startAlpha + (endAlpha - startAlpha) * mInterpolatedTime);
                        }
                    });
                }

                @Override
                protected void finalize() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemView.setX(endX);
                            itemView.setY(endY);
                            itemView.setAlpha(endAlpha);
                        }
                    });
                }
            };
            // Rows close in reverse order, 50 ms apart: with 7 rows, row 6 starts at 0 ms and row
            // 0 at 300 ms, each taking 100 ms.
            buttonAn.setStartOffset(50 * (leftListView.getCount() - 1 - i));
            buttonAn.setDuration(100);
            itemView.startAnimation(buttonAn);
        }
    }

    public void init() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_ACTIVITY_CONNECT) {
            if (resultCode == RESULT_OK) {
                Log.d("test", "onActivityResult RESULT_OK");
                if (isNetworkConnected(this)) {
                    doBackgroundVersionCheck();
                } else {
                    createPopup(this, R.drawable.popup_img01, getString(R.string.kSTRING_ALERT_FAILED_NETWORK));
                }
            } else {
                Log.d("test", "onActivityResult FAIL");
            }
        }
    }

    /*******************************************
     * onClick events
     ******************************************/

    public void openConnectActivity() {
        Intent i = new Intent(this, ConnectActivity.class);
        startActivityForResult(i, RESULT_ACTIVITY_CONNECT);
    }

    /**
     * A null address does nothing; otherwise ConnectActivity receives the address to reconnect to,
     * and its result also returns under RESULT_ACTIVITY_CONNECT.
     */
    public void openConnectActivity(String address) {
        if (address != null) {
            Intent i = new Intent(this, ConnectActivity.class);
            i.putExtra("REQUEST_DEVICE_ADDRESS", address);
            startActivityForResult(i, RESULT_ACTIVITY_CONNECT);
        }
    }

    public void openSkinActivity() {
        Intent i = new Intent(this, SkinActivity.class);
        startActivity(i);
    }

    public void openQnaActivity() {
        Intent i = new Intent(this, QnAActivity.class);
        startActivity(i);
    }

    /**
     * With an empty value, the stored QR setting chooses the screen: 1 opens PlaceActivity, any
     * other value StadiumActivity. A non-empty value opens the result screen with only a
     * hasBarcode flag; the value itself is not passed.
     */
    public void openPlaceActivity(String barcode) {
        if(TextUtils.isEmpty(barcode)){
            final GeneralHelper generalHelper = GeneralHelper.getInstance(MainActivity.this);
            final int checkUseQR = generalHelper.getAppUseQRcode();
            if(checkUseQR == 1){
                Intent i = new Intent(this, PlaceActivity.class);
                startActivity(i);
            }else{
                Intent i = new Intent(this, StadiumActivity.class);
                startActivity(i);
            }

        }else {
            Intent i = new Intent(this, PlaceResultActivity.class);
            i.putExtra("hasBarcode", true);
            startActivity(i);
        }
    }

    public void doBack(View view) {
        onBackPressed();
    }

    public void doLeftView(View view) {
        // openLeftView ignores its argument, and closeLeftView tests only whether it is 0, so 250
        // has no effect on timing.
        if (isOpenLeftView) {
            closeLeftView(250);
        } else {
            openLeftView(250);
        }
    }

    public void doYoutube(View view) {
        // The YouTube app is tried first. If it is not installed, ActivityNotFoundException falls
        // back to any app that can view the URL; that second start is not guarded.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(GeneralHelper.getInstance(this).getYoutubeUrl()));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(GeneralHelper.getInstance(this).getYoutubeUrl()));
            startActivity(intent);
        }
    }

    public void doBattery(View v) {
        // When not connected, the popup's OK button opens ConnectActivity. The device's reply
        // comes back as ACTION_BATTERY_RESIDUAL, where the level popup is built.
        if (isConnected == false) {
            PopupView popup = createPopup(MainActivity.this);
            popup.setIcon(R.drawable.popup_img01);
            popup.setMessage1(getString(R.string.kSTRING_ALERT_FIRST_CONNECT));
            popup.setLeftButton(R.string.kSTRING_ALERT_OK, new PopupView.SimpleListener() {
                @Override
                public void onClick() {
                    openConnectActivity();
                }
            });
            return;
        }
        value[0] = (byte) 0xff;
        value[1] = (byte) 0xB2;
        value[2] = (byte) 0x00;
        value[3] = (byte) 0xff;
        leService.writeRXCharacteristic(value);
    }

    public void doCheerbongReset() {
        if (isConnected) {
            value[0] = (byte) 0xff;
            value[1] = (byte) 0xB3;
            value[2] = (byte) 0x00;
            value[3] = (byte) 0xff;
            leService.writeRXCharacteristic(value);
            return;
        }
        createPopup(this, R.drawable.popup_img01, getString(R.string.kSTRING_ALERT_FIRST_CONNECT));
    }

    private void addGetFirmwareVersion(){
        // Called when services are discovered; the delay gives the connection 300 ms before the
        // request, whose reply arrives as ACTION_FIRMWARE_VERSION.
        if(mHandler != null){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFirmwareVersion();
                }
            }, WAIT_PERIOD);
        }
    }

    public void getFirmwareVersion() {
        // isConnected is read when the posted runnable runs, so a disconnect within the 300 ms
        // delay shows the connect-first popup instead of writing.
        if (isConnected) {
            value[0] = (byte) 0xff;
            value[1] = (byte) 0xB4;
            value[2] = (byte) 0x00;
            value[3] = (byte) 0xff;
            leService.writeRXCharacteristic(value);
            return;
        }
        createPopup(this, R.drawable.popup_img01, getString(R.string.kSTRING_ALERT_FIRST_CONNECT));
    }

    /***************************
     * C5 InteractiveData Add
     ****************************/
    private void addInteractiveData(){
        // Posted after the settings check fails, after a seat download fails, and when the stored
        // seat version is current.
        if(mHandler != null){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAddInteractiveData();
                }
            }, WAIT_PERIOD);
        }
    }

    private void sendAddInteractiveData() {
        if (isConnected) {
            value[0] = (byte) 0xff;
            value[1] = (byte) 0xC6;
            value[2] = (byte) 0x00;
            value[3] = (byte) 0xff;
            leService.writeRXCharacteristic(value);
            return;
        }
        createPopup(this, R.drawable.popup_img01, getString(R.string.kSTRING_ALERT_FIRST_CONNECT));
    }

    /***************************
     * C5 InteractiveData defaultWrite
     ****************************/
    private void addInteractiveDataDefaultWrite(int state){
        // The state is stored when the write is scheduled, not when it is sent, so a result
        // reported during the 300 ms delay is already judged with the new state.
        mC5state = state;
        if(mHandler != null){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAddInteractiveDataDefaultWrite();
                }
            }, WAIT_PERIOD);
        }
    }

    private void sendAddInteractiveDataDefaultWrite() {
        if (isConnected) {
            // Uses its own 16-byte array, which shadows the shared field, so this write neither
            // reads nor changes the shared buffer.
            final byte[] value = new byte[0x10];
            value[0] = (byte) 0xff;
            value[1] = (byte) 0xC5;
            value[2] = (byte) 0x0C;
            value[3] = (byte) 0x00;
            value[4] = (byte) 0x00;
            value[5] = (byte) 0x00;
            value[6] = (byte) 0x00;
            value[7] = (byte) 0x00;
            value[8] = (byte) 0x00;
            value[9] = (byte) 0x00;
            value[10] = (byte) 0x00;
            value[11] = (byte) 0x00;
            value[12] = (byte) 0x00;
            value[13] = (byte) 0x00;
            value[14] = (byte) 0x00;
            value[15] = (byte) 0xff;

            leService.writeRXCharacteristic(value);
            return;
        }
        createPopup(this, R.drawable.popup_img01, getString(R.string.kSTRING_ALERT_FIRST_CONNECT));
    }
    /*****************************
     * input barcode num for refresh
     *****************************/
    public void doPlace() {
        // Requires a connection. The stored concert date is passed as the barcode: an empty value
        // leads to a place selection screen, and any other value to the result screen.
        if (isConnected == false) {
            PopupView popup = createPopup(MainActivity.this);
            popup.setIcon(R.drawable.popup_img01);
            popup.setMessage1(getString(R.string.kSTRING_ALERT_FIRST_CONNECT));
            popup.setLeftButton(R.string.kSTRING_ALERT_OK, new PopupView.SimpleListener() {
                @Override
                public void onClick() {
                    openConnectActivity();
                }
            });
            return;
        }

        GeneralHelper generalHelper = GeneralHelper.from(this);
        String barcodeNum = generalHelper.getConcertDate();
        openPlaceActivity(barcodeNum);
    }

    public void doFirmware(View view) {
        checkVersion();
    }

    /**
     * A reply with a null version does nothing. When the server firmware is newer, the stick is
     * disconnected before UpdateActivity starts with name, path and both versions; otherwise a
     * popup reports that the firmware is current.
     */
    public void checkVersion() {
        APIClient.firmwareVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    if (response.isNull("version")) {
                        return;
                    }

                    Log.d(TAG, "Server version: " + response.getString("version") + " device version: " + mFirmwareVersion);
                    mServerVersion = response.getString("version");
                    // Versions are compared part by part as numbers, so "1.10.0" is newer than
                    // "1.9.0".
                    if (compareVersion(mServerVersion, mFirmwareVersion) > 0) {
                        leService.disconnect();
                        Log.d(TAG, "Firmware name : " + response.getString("name") + ", path : " + response.getString("path"));
                        Intent i = new Intent(MainActivity.this, UpdateActivity.class);
                        i.putExtra("FIRMWARE_FILE_NAME", response.getString("name"));
                        i.putExtra("FIRMWARE_FILE_PATH", response.getString("path"));
                        i.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                        i.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                        startActivity(i);
                    } else {
                        createPopup(MainActivity.this, R.drawable.popup_img04, getString(R.string.kSTRING_ALERT_FIRMWARE_RECENT));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                createPopup(MainActivity.this, R.drawable.popup_img01, getString(R.string.kSTRING_ALERT_FAILED_FIRMWARE));
            }
        });
    }

    /**
     * This fetches the firmware record, keeps its version in mServerVersion for the update screen
     * and posts its name and path as a RESULT_NEED_FIRMWARE_UPDATE message.
     */
    public void needAppUpdate() {
        APIClient.firmwareVersion(new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    if (response.isNull("version")) {
                        return;
                    }
                    mServerVersion = response.getString("version");
                    FirmwareInfo fi = new FirmwareInfo();
                    fi.name = response.getString("name");
                    fi.path = response.getString("path");

                    // The firmware info travels as Message.obj, so showFirmwareUpdateDialog runs
                    // on the UI thread with the name and path.
                    Message msg = mUpdateHandler.obtainMessage();
                    msg.what = RESULT_NEED_FIRMWARE_UPDATE;
                    msg.obj = fi;
                    mUpdateHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                createPopup(MainActivity.this, R.drawable.popup_img01, getString(R.string.kSTRING_ALERT_FAILED_FIRMWARE));
            }
        });
    }

    /**
     * Holds the firmware file name and path while they pass through the handler message.
     */
    private class FirmwareInfo {
        private String name;
        private String path;
    }

    /**
     * Compares dotted versions part by part as numbers: negative when a is older than b, 0 when
     * equal, positive when newer. A missing part, or one that is not a number, counts as 0.
     */
    private static int compareVersion(String a, String b) {
        // Example: "1.2" against "1.2.0" loops three times, and the missing third part counts as
        // 0, so the result is 0. "1.10" against "1.9" returns positive at the second part.
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");
        for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
            int diff = Integer.compare(versionPart(aParts, i), versionPart(bParts, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        // The 1-to-9 digit limit keeps parseInt from overflowing, so "10000000000" counts as 0,
        // just as "1a" does.
        return i < parts.length && parts[i].matches("\\d{1,9}") ? Integer.parseInt(parts[i]) : 0;
    }



    public static Boolean isNetworkConnected(Context aContext) {
        // Any active network counts, whether or not it actually reaches the server.
        ConnectivityManager manager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager.getActiveNetworkInfo() != null) {
            return true;
        }
        return false;
    }

    Runnable mDownloadCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if(MainActivity.this != null){
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isTwoSecond = true;
                        if(isDownloadEnd){
                            LinearLayout downloadView = findViewById(R.id.downloadView);
                            downloadView.setVisibility(View.GONE);
                            if(isDownloadFail)
                                createPopup(MainActivity.this, R.drawable.popup_img01, getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED));
                        }
                    }
                });
            }
        }
    };


    public void doBackgroundVersionCheck(){
        // 앱 설정 버전 확인 ==> 좌석정보(json) 갱신이 필요하면 download ==> 응원봉에 전송(write)

        LinearLayout loadView = findViewById(R.id.downloadView);
        // Each call resets the three flags and posts another two-second runnable; the settings
        // reply then either starts the firmware update flow or handles the seat file.
        loadView.setVisibility(View.VISIBLE);
        isTwoSecond = false;
        isDownloadEnd = false;
        isDownloadFail = false;
        if(mHandler != null){
            mHandler.postDelayed(mDownloadCheckRunnable, 2000);
        }

        APIClient.appSettingVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                   // A reply without a firmware version ends the wait as a failed check does.
                   if (response.isNull("firmwareVersion")) {
                       onFailure(statusCode, headers, null, response);
                       return;
                   }
                   Log.d("test", "Server version 2: " + response.getString("firmwareVersion") + " device version: " + mFirmwareVersion);

                   // The same part-by-part comparison as in checkVersion: a server "1.0.1"
                   // against a device "1.0.0" counts as newer. mFirmwareVersion keeps its
                   // "1.0.0" default until the device reports ACTION_FIRMWARE_VERSION.
                   String serverVersion = response.getString("firmwareVersion");
                   mNewSeatFileVersion = response.getString("seatFileVersion");
                   int appUseQRcode = response.getInt("appUseQRcode");
                   int appUseLightControl = response.getInt("appUseLightControl");
                   String mainSkinVersion = response.getString("mainSkinVersion");
                   String memberSkinVersion = response.getString("memberSkinVersion");
                   String youtubeUrl = response.getString("youtubeUrl");
                   String googleStoreUrl = response.getString("androidAppStoreUrl");

                   // The settings are stored before the firmware comparison, so they are saved
                   // whichever branch follows.
                   GeneralHelper.getInstance(MainActivity.this).setAppUseQRcode(appUseQRcode);
                   GeneralHelper.getInstance(MainActivity.this).setUseLightControl(appUseLightControl);
                   GeneralHelper.getInstance(MainActivity.this).setMainSkinVersion(mainSkinVersion);
                   GeneralHelper.getInstance(MainActivity.this).setMemberSkinVersion(memberSkinVersion);
                   GeneralHelper.getInstance(MainActivity.this).setYoutubeUrl(youtubeUrl);
                   GeneralHelper.getInstance(MainActivity.this).setGoogleStoreUrl(googleStoreUrl);

                   // Newer server firmware skips the seat check and goes to needAppUpdate. The
                   // overlay is hidden here only if the two seconds have passed, and otherwise by
                   // mDownloadCheckRunnable.
                   if(compareVersion(serverVersion, mFirmwareVersion) > 0){
                       isDownloadEnd = true;
                       if(isTwoSecond){ // if Downloading animation ended, end.
                           LinearLayout downloadView = findViewById(R.id.downloadView);
                           downloadView.setVisibility(View.GONE);
                        }
                        needAppUpdate();

                   }else{
                       GeneralHelper generalHelper = GeneralHelper.getInstance(MainActivity.this);
                       Log.d("test","old json ver = " + generalHelper.getSeatFileVersion());
                       Log.d("test","new json ver = " + mNewSeatFileVersion);
                       // An unchanged seat version only re-reads the device's interactive data; a
                       // different one starts a new download, first cancelling a task that is
                       // still running, whose onPostExecute then does not run.
                       if(TextUtils.equals(generalHelper.getSeatFileVersion(),mNewSeatFileVersion)){
                           isDownloadEnd = true;

                           Log.d("test", "addInteractiveData 22 ");
                           addInteractiveData();


                           if(isTwoSecond){
                               LinearLayout downloadView = findViewById(R.id.downloadView);
                               downloadView.setVisibility(View.GONE);
                           }
                       }else {
                           Log.d("test", "mDownloadConcertSeatsTask.execute(); 1");
                           if(mDownloadConcertSeatsTask != null && mDownloadConcertSeatsTask.getStatus() == AsyncTask.Status.RUNNING)
                               mDownloadConcertSeatsTask.cancel(true);
                           mDownloadConcertSeatsTask = new DownloadConcertSeatsTask();
                           mDownloadConcertSeatsTask.execute();
                           Log.d("test", "mDownloadConcertSeatsTask.execute(); 2");
                       }

                   }

               } catch (JSONException e) {
                   e.printStackTrace();
                   // A reply missing one of the keys ends the wait as a failed check does.
                   onFailure(statusCode, headers, e, response);
               }
           }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failure also re-reads the device data. After two seconds it hides the overlay
                // with the firmware-failure popup; before that it sets isDownloadFail, and the
                // runnable later shows the download-failed popup.
                isDownloadEnd = true;
                Log.d("test", "addInteractiveData 33 ");
                addInteractiveData();
                if(isTwoSecond){
                    LinearLayout downloadView = findViewById(R.id.downloadView);
                    downloadView.setVisibility(View.GONE);
                    createPopup(MainActivity.this, R.drawable.popup_img01, getString(R.string.kSTRING_ALERT_FAILED_FIRMWARE));
                }else{
                    isDownloadFail = true;
                }
            }
        });
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread. The returned
     * value is 0 on success and -1 on failure, but onPostExecute decides by isDownloadFail.
     */
    private class DownloadConcertSeatsTask extends AsyncTask<Object, Integer, Long> {

        @Override
        protected Long doInBackground(Object... params) {
            long success = 0;
            // Cleared at the start so that a failure left from an earlier check does not count
            // against this download.
            isDownloadFail = false;
            try {
                Log.d("test", "doDownload");
                DownloadHelper.getInstance(MainActivity.this).doDownload(Constants.CONCERT_SEATS_URL, Constants.CONCERT_JSON_NAME);
                success = 0;
            } catch (Exception e){
                e.printStackTrace();
                success = -1;
                isDownloadFail = true;
            } finally {
                if(success != 0)
                    isDownloadFail = true;
            }
            return success;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {

            isDownloadEnd = true;
            if(isTwoSecond){
                LinearLayout downloadView = findViewById(R.id.downloadView);
                downloadView.setVisibility(View.GONE);
                if(isDownloadFail)
                    createPopup(MainActivity.this, R.drawable.popup_img01, getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED));
            }
            // On success the new seat version is stored and a default write tagged
            // C5_STATE_NEW_JSON_SEAT is scheduled; on failure the stored version stays old, so the
            // next check downloads again.
            if(!isDownloadFail){
                GeneralHelper generalHelper = GeneralHelper.getInstance(MainActivity.this);
                generalHelper.setSeatFileVersion(mNewSeatFileVersion);
                Log.d("test", "addInteractiveData C5_STATE_NEW_JSON_SEAT ");
                addInteractiveDataDefaultWrite(C5_STATE_NEW_JSON_SEAT);
            }else{
                Log.d("test", "addInteractiveData 11 ");
               addInteractiveData();
            }
        }
    }

    public class UpdateCheckHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // No app update leads straight to binding BLE and refreshing; a needed update first
            // asks the user, and both of its buttons end in registering BLE; firmware info opens
            // the firmware dialog.
            switch (msg.what) {
                case RESULT_DO_NOT_NEED_APP_UPDATE: {
                    processRegistBLEandRefreshUI();
                    break;
                }
                case RESULT_NEED_APP_UPDATE: {
                    mIsDoingAppVersionCheck = false;
                    showAppUpdateDialog();
                    break;
                }
                case RESULT_NEED_FIRMWARE_UPDATE: {
                    showFirmwareUpdateDialog(msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void processRegistBLEandRefreshUI(){
        // The flag is cleared first, so later onResume calls refresh the UI themselves.
        mIsDoingAppVersionCheck = false;
        registBLEService();
        refreshMainUI();
    }

    private void registBLEService(){
        // BIND_AUTO_CREATE starts the service if needed; the receiver registered next delivers its
        // GATT broadcasts to gattUpdateReceiver.
        bindService(new Intent(this, BLEService.class), serviceConnection, BIND_AUTO_CREATE);
        registerAppReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    private void refreshMainUI(){
        // The menu is redrawn for the connection state, the background skin reloaded, the side
        // panel hidden at once, and the skin meta re-checked in the background.
        checkBluetooth();
        refreshSkin();
        closeLeftView(0);
        downloadSkinMeta();
    }

    private void goMarket(){
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // After sending the user to the store page, BLE is still registered, so the app works if
        // the user comes back without updating.
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);

        registBLEService();
    }

    private void showAppUpdateDialog(){
        PopupView popup = createPopup(MainActivity.this);
        popup.setIcon(R.drawable.popup_img01);
        popup.setMessage1(getString(R.string.kSTRING_ALERT_APP_UPDATE), 20, Typeface.BOLD);
        popup.setMessage2(getString(R.string.kSTRING_ALERT_APP_UPDATE_SUB));
        // The later button takes the same path as a store check that found no update.
        popup.setLeftButton(R.string.kSTRING_ALERT_FIRMWARE_LATER, new PopupView.SimpleListener() {
            @Override
            public void onClick() {
                processRegistBLEandRefreshUI();
            }
        });
        popup.setRightButton(R.string.kSTRING_ALERT_APP_UPDATE_CONFIRM, new PopupView.SimpleListener() {
            @Override
            public void onClick() {
                goMarket();
            }
        });
    }

    private void showFirmwareUpdateDialog(Object obj){
        final FirmwareInfo fi = (FirmwareInfo) obj;
        final String name = fi.name;
        final String path = fi.path;
        PopupView popup = createPopup(MainActivity.this);
        popup.setIcon(R.drawable.popup_img05);
        // The dialog has one button and the noBack call is made on it. Confirming disconnects the
        // stick and opens UpdateActivity with the file name and path, the version reported by the
        // device and the server version.
        popup.noBack();
        popup.setMessage1(getString(R.string.kSTRING_ALERT_FIRMWARE_NEED), 20, Typeface.BOLD);
        popup.setMessage2(getString(R.string.kSTRING_ALERT_FIRMWARE_NEED_SUB));
        popup.setLeftButton(R.string.kSTRING_ALERT_APP_UPDATE_CONFIRM, new PopupView.SimpleListener() {
            @Override
            public void onClick() {
                leService.disconnect();
                Intent i = new Intent(MainActivity.this, UpdateActivity.class);
                i.putExtra("FIRMWARE_FILE_NAME", name);
                i.putExtra("FIRMWARE_FILE_PATH", path);
                i.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                i.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                startActivity(i);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_SMS_CALL_STATE) {
            if (grantResults.length > 0) {
                int callState = grantResults[0];
            }
        }
    }
}
