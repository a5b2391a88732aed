/*
 * Shows the FAQ screen. On creation it applies the bundled fonts to the title views and prints the
 * installed app version. On every resume it sets the background for the stored skin index. Skins
 * below 100 use an image file in app storage named by the local skin JSON, or bundled drawables
 * when that JSON is absent; higher indexes use one fixed drawable. Going back finishes the
 * activity with a closing transition.
 */
package com.gallavik.lightstick.wannaone.QnA;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.Base.BaseActivity;
import com.gallavik.lightstick.wannaone.Base.Constants;
import com.gallavik.lightstick.wannaone.Helper.DownloadHelper;
import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.R;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class QnAActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actList.add(this);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_qna);

        refreshUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume rather than once in onCreate, so a skin index changed while this
        // screen was in the background is applied when it returns.
        initSkinImage();
    }

    /**
     * 스킨 이미지 설정.
     */
    public void initSkinImage() {
        int currentSkinIdx = GeneralHelper.from(this).getCurrentSkinIdx();
        ImageView imageView = this.findViewById(R.id.qna_bg_imageview);

        // The skin index is 1-based here. Index 3 reads JSON entry 2, or the third drawable when
        // there is no JSON. Values of 100 and above take the fixed skin image.
        if (currentSkinIdx < 100) {
            JSONObject jsonObject = DownloadHelper.getInstance(this).loadLocalVersion(Constants.SKIN_JSON_NAME);
            if (jsonObject != null) {
                try {
                    String profileFile = jsonObject.getJSONArray("images").getJSONObject(currentSkinIdx - 1).getString("backgroundName");
                    // The file name comes from JSON, so it is loaded only when it resolves inside
                    // the files directory; otherwise the view keeps its current image. A JSON or
                    // IO error is caught below and also leaves the view unchanged.
                    if (isInFilesDir(profileFile)) {
                        mImageLoader.displayImage("file://" + this.getFilesDir() + "/" + profileFile, imageView);
                        Log.d("MainActivity", "load from local disk");
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // 기본 스킨 배경 리소스는 첫 번째 배경 ID부터 연속으로 배치됨
                imageView.setImageResource(R.drawable.bg_default_play_green + currentSkinIdx - 1);
                Log.d("MainActivity", "load from resource");
            }
        }else {
            imageView.setImageResource(R.drawable.bg_skin_image);
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Set after super.finish() so the closing animation replaces the default exit transition.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    public void refreshUI() {
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

        TextView naviTitle = this.findViewById(R.id.qna_navititleview);
        AutofitTextView titleView = this.findViewById(R.id.qna_titleview);
        AutofitTextView subTitleView1 = this.findViewById(R.id.qna_subtitleview1);
        AutofitTextView subTitleView2 = this.findViewById(R.id.qna_subtitleview2);
        AutofitTextView subTitleView3 = this.findViewById(R.id.qna_subtitleview3);
        AutofitTextView versionView = this.findViewById(R.id.qna_version);


        naviTitle.setText(this.getString(R.string.kSTRING_LEFT_FAQ));
        naviTitle.setTypeface(boldFont);

        titleView.setTypeface(lightFont);
        subTitleView1.setTypeface(lightFont);
        subTitleView2.setTypeface(lightFont);
        subTitleView3.setTypeface(lightFont);

        // If the package lookup fails, this stays empty and the label reads "app version : ".
        String versionText = "";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionText = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionView.setText("app version : " + versionText);
    }

    public void doBack(View v) {
        back();
    }

    public void back() {
        this.finish();
    }

    /**
     * Canonicalizing both paths resolves ".." and symbolic links before the compare, so a name
     * like "../x" lands outside and yields false. The separator appended to the prefix means the
     * target must sit strictly below the directory, so a sibling such as "files2" also fails. An
     * IOException from canonicalization goes to the caller's catch.
     */
    private boolean isInFilesDir(String name) throws IOException {
        File base = getFilesDir().getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }
}
