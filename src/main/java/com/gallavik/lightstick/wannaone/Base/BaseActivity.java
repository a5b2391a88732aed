/*
 * Provides a base Activity that sets up a shared image loader on creation and offers helpers for
 * in-layout popups, blocking alert dialogs and app-only broadcast receivers. onCreate calls
 * loadImageLoader, so mImageLoader is set once a subclass has called super.onCreate. Each richer
 * createPopup overload starts from the one-argument version, which inflates the popup and attaches
 * it to this activity's content, then fills in an icon, messages or a button. The dialog helpers
 * build non-cancelable AlertDialogs on the given activity and show them at once.
 */
package com.gallavik.lightstick.wannaone.Base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.gallavik.lightstick.wannaone.Common.CustomViews.PopupView;
import com.gallavik.lightstick.wannaone.R;

import java.util.ArrayList;

public class BaseActivity extends Activity {

    private String TAG = "BaseActivity";
    /**
     * Static, so a single list is shared by every subclass and outlives any one activity instance.
     */
    public static ArrayList<Activity> actList = new ArrayList<>();
    /**
     * Set in onCreate to the process-wide ImageLoader singleton; null before that.
     */
    public ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadImageLoader();
    }


    /**
     * Each overload calls createPopup(Activity) first, so the popup is already attached to this
     * activity before its texts are set.
     */
    protected PopupView createPopup(Activity activity, String message){
        PopupView popup = createPopup(activity);

        popup.setMessage1(message);

        return popup;
    }

    protected PopupView createPopup(Activity activity, int icon, String message){
       PopupView popup = createPopup(activity);

        popup.setIcon(icon);
        popup.setMessage1(message);

        return popup;
    }

    protected PopupView createPopup(Activity activity, int icon, String message, PopupView.SimpleListener listener){
        PopupView popup = createPopup(activity);

        popup.setIcon(icon);
        popup.setMessage1(message);
        // Only this overload wires a button: the listener goes to the left button, which is
        // labelled with the OK string.
        popup.setLeftButton(R.string.kSTRING_ALERT_OK, listener);

        return popup;
    }

    protected PopupView createPopup(Activity activity, String message1, String message2){
        PopupView popup = createPopup(activity);

        popup.setMessage1(message1);
        popup.setMessage2(message2);

        return popup;
    }

    /**
     * Registers a receiver that only this app and the system may send to (not exported, on
     * Android 13 and later; older versions have no such flag).
     */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    protected PopupView createPopup(Activity activity){
        // Inflated with no parent, so the popup's root layout params come from the addContentView
        // call below rather than from the layout file.
        PopupView popup = (PopupView) activity.getLayoutInflater().inflate(R.layout.popup_view, null);

        // Added to this activity's content, not to the passed activity's, stacked over the
        // existing views at full width and height.
        addContentView(popup, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The popup is sized from the passed activity's window width as it is measured at this
        // moment.
        popup.init(activity.getWindow().getDecorView().getWidth());

        return popup;
    }

    /**
     * The empty listener means OK only closes the dialog; setCancelable(false) stops back presses
     * and outside taps from closing it, so the user must tap OK.
     */
    public void showAlertView(String title, String message, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }

    public void showAlertView(String title, String message, Activity activity, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), listener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Despite its name, this builds the same single-button, non-cancelable dialog as the listener
     * overload of showAlertView.
     */
    public void showConfirmView(String title, String message, Activity activity, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), listener);
        AlertDialog alert = builder.create();
        alert.show();
    }


    public void showAlertViewNoTitle(String message, Activity activity, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), listener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Two-button variant with caller-supplied labels; because the dialog cannot be cancelled, one
     * of the two buttons must be tapped to close it.
     */
    public void showAlertViewNoTitle(String message, Activity activity,
                                     String positive, DialogInterface.OnClickListener positiveListener,
                                     String negative, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void loadImageLoader() {
        // The singleton is configured only the first time any activity runs this; later activities
        // reuse that configuration, so these options take effect once per process.
        if(!ImageLoader.getInstance().isInited()) {
            // Display calls that pass no options of their own will cache images both in memory and
            // on disk.
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .defaultDisplayImageOptions(defaultOptions)
                    .build();

            ImageLoader.getInstance().init(config);
        }

        mImageLoader = ImageLoader.getInstance();
    }
}
