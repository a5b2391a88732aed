/*
 * Lets the user pick a skin from a looping pager and stores the chosen index. On creation it
 * checks a stored download flag. When the flag is set, it dims the screen and reads the local skin
 * JSON on a background thread. It then downloads each entry's profile and background image into
 * app storage, updates a count label, and clears the flag only after all entries pass. Either way,
 * the pager is built afterwards on the UI thread, and its pages shrink as they move off center;
 * confirming saves the selected item's index and closes with a transition.
 */
package com.gallavik.lightstick.wannaone.Skin;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.Base.BaseActivity;
import com.gallavik.lightstick.wannaone.Base.Constants;
import com.gallavik.lightstick.wannaone.Common.CustomViews.DoneButton;
import com.gallavik.lightstick.wannaone.Common.CustomViews.Skin_ViewPager_Adapter;
import com.gallavik.lightstick.wannaone.Common.CustomViews.Skin_ViewPager_Item;
import com.gallavik.lightstick.wannaone.Helper.AnimationHelper;
import com.gallavik.lightstick.wannaone.Helper.DownloadHelper;
import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.R;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class SkinActivity extends BaseActivity {
    /**
     * Counts entries handled by the background loop and serves as the progress numerator, with
     * mJsonArraySize as the denominator. Both are written on the worker thread and read inside
     * runnables posted to the UI thread.
     */
    int downloadIdx;
    int mJsonArraySize;
    private String TAG = "SkinActivity";
    /**
     * Last page index reported by onPageScrolled. The wrap logic and doDone both use it. It starts
     * at 1 to match the pager's first item.
     */
    int mSkinPosition;
    private  Skin_ViewPager_Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_skin);

        mSkinPosition = 1;
        downloadIdx = 0;

        // initDownloadView must run before setSkinImage. It hides the dim layer and resets the
        // label, and setSkinImage makes the layer opaque again only when a download is pending.
        initSkinInfoLabel();
        initDownloadView();

        setSkinImage();
        refreshUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setSkinImage() {
        Log.d("다운로드 확인", "응응");

        // A false flag means nothing needs downloading, so the pager is built at once and the dim
        // layer stays hidden.
        if(!GeneralHelper.getInstance(this).getSkinDownload())
        {
            initPagerView();
            Log.d("다운로드 확인","다운로드 안함");
            return;
        }else {

            //화면 어둡게 처리
            RelativeLayout dimLayout = findViewById(R.id.skin_dim_layout);
            dimLayout.setAlpha(1f);

            // Downloads run off the main thread. Each view update is posted back with
            // runOnUiThread, because views may only be touched on the UI thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = DownloadHelper.getInstance(SkinActivity.this).loadLocalVersion(Constants.SKIN_JSON_NAME);


                        mJsonArraySize = jsonObject.getJSONArray("images").length();



                        for (int i = 0; i < mJsonArraySize; i++) {
                            // Incremented before the entry's downloads, so after the second entry
                            // of an 11-entry array the label reads "2 / 11".
                            downloadIdx += 1;
                            Log.d("다운로드 확인","응응"+i);
                            String profilePath = jsonObject.getJSONArray("images").getJSONObject(i).getString("profilePath");
                            String profileName = jsonObject.getJSONArray("images").getJSONObject(i).getString("profileName");
                            String backgroundPath = jsonObject.getJSONArray("images").getJSONObject(i).getString("backgroundPath");
                            String backgroundName = jsonObject.getJSONArray("images").getJSONObject(i).getString("backgroundName");

                            // Names from the JSON become file names in app storage. A name that
                            // would resolve outside the files directory is skipped rather than
                            // downloaded.
                            if (isInFilesDir(profileName)) {
                                DownloadHelper.getInstance(SkinActivity.this).doDownload(Constants.IMAGE_PROFILE_URL+profilePath,profileName);
                            }

                            if (isInFilesDir(backgroundName)) {
                                DownloadHelper.getInstance(SkinActivity.this).doDownload(Constants.IMAGE_BACKGROUND_URL+backgroundPath,backgroundName);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AutofitTextView progressTitle = SkinActivity.this.findViewById(R.id.skin_progresstitleview);
                                    progressTitle.setText(downloadIdx+" / "+mJsonArraySize );
                                }
                            });


                        }

                        // Cleared only once every entry is downloaded; after an error it stays
                        // set, so the next visit downloads again.
                        GeneralHelper.getInstance(SkinActivity.this).setSkinDownload(false);
                    }catch(Exception e) {
                        e.printStackTrace();
                        // Any failure keeps the flag set, so the download is retried on the next
                        // visit. This includes a null JSON object and an IOException from the path
                        // check.
                        GeneralHelper.getInstance(SkinActivity.this).setSkinDownload(true);
                    }finally{
                        // Runs whether the loop finished or failed, so the pager is always built
                        // and the dim layer is faded out.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initPagerView();
                                hideDimView();
                            }
                        });
                    }

                }
            });
        }

    }

    /**
     * refresh Skin view
     */
    public void refreshUI() {
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

        AutofitTextView titleView = this.findViewById(R.id.skin_titleview);
        DoneButton doneButton = this.findViewById(R.id.skin_donebutton);
        AutofitTextView downloadTitleView = this.findViewById(R.id.skin_downloadititleview);
        AutofitTextView progressTitleView = this.findViewById(R.id.skin_progresstitleview);

        titleView.setTypeface(lightFont);
        doneButton.setTypeface(boldFont);
        downloadTitleView.setTypeface(regularFont);
        progressTitleView.setTypeface(lightFont);
    }

    public void showDimView() {
        RelativeLayout dimLayout = this.findViewById(R.id.skin_dim_layout);
        // Differs from hideDimView only in the boolean passed to AnimationHelper.
        AnimationHelper.getInstance().alphaAnimation(dimLayout, true, 1);
    }

    public void hideDimView() {
        RelativeLayout dimLayout = this.findViewById(R.id.skin_dim_layout);
        AnimationHelper.getInstance().alphaAnimation(dimLayout, false, 1);
    }

    @Override
    public void finish() {
        super.finish();

        // Set after super.finish() so the closing animation replaces the default exit transition.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    /**
     * 스킨 페이져 뷰 초기화
     */
    public void initPagerView() {
        // A fresh adapter is made on each call. doDone reads items from this field, so it matches
        // whatever the pager currently shows.
        adapter = new Skin_ViewPager_Adapter(this);

        final ViewPager viewPager = this.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        // Starts on page 1 rather than 0, because pages 0 and 13 act as wrap-around ends in the
        // listener below.
        viewPager.setCurrentItem(1);
        viewPager.setPageTransformer(true, new MyPageTransformer());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag this reports the page at the left edge. Once scrolling goes idle
                // it equals the settled page, which the idle check and doDone rely on.
                mSkinPosition = position;
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    Log.d(TAG, "position " + mSkinPosition);
                    // Settling on end page 0 jumps without animation to 12, and settling on 13
                    // jumps to 1. Swiping past either end therefore continues from the other side,
                    // and the visible range stays 1 to 12.
                    if (mSkinPosition == 0) {
                        viewPager.setCurrentItem( 13 - 1, false);
                    } else if (mSkinPosition == 13) {
                        viewPager.setCurrentItem(1, false);
                    }
                }
            }
        });
    }
    public class MyPageTransformer implements ViewPager.PageTransformer {
        /**
         * 페이져뷰 페이지 트랜스폼
         * @param view 스킨 아이템 뷰
         * @param position 값
         */
        @Override
        public void transformPage(View view, float position) {
            Log.d("MyPageTransformer", "position : " + position);
            // tiny = 1 - min(| position |,0.5)
            float min = 0.5f;
            // Worked values: position 0 (centered) gives scale 1, 0.3 gives 0.7, and anything from
            // 0.5 to 1 on either side gives 0.5.
            float tiny = 1 - Math.min(Math.abs(position), min);
            // Pages more than one page width off center are drawn at full scale instead of 0.5.
            if (Math.abs(position) > 1) {
                tiny = 1;
            }
            View container = view.findViewById(R.id.skin_cell_container);
            container.setScaleX(tiny);
            container.setScaleY(tiny);
        }
    }

    public void initSkinInfoLabel() {
        TextView titleView = this.findViewById(R.id.skin_titleview);
        titleView.setText(this.getString(R.string.kSTRING_SKIN_TITLE));
    }



    /**
     * 다운로드 뷰 초기화
     */
    public void initDownloadView() {
        RelativeLayout dimLayout = this.findViewById(R.id.skin_dim_layout);
        // Starts fully transparent. setSkinImage raises it to opaque only when a download will
        // run.
        dimLayout.setAlpha(0f);


        AutofitTextView progressTitle = this.findViewById(R.id.skin_progresstitleview);
        // Initial text only. The download loop overwrites it with the real count as each entry
        // finishes.
        progressTitle.setText("0 / 11");
    }

    public void doBack(View v) {
        back();
    }

    public void doSkinRight(View v) {
        ViewPager pager = findViewById(R.id.viewpager);
        // Steps one page with animation. Reaching page 0 or 13 triggers the wrap in the scroll
        // listener.
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }
    public void doSkinLeft(View v) {
        ViewPager pager = findViewById(R.id.viewpager);
        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
    }

    public void doDone(View v) {
        GeneralHelper helper = GeneralHelper.from(this);

        // The stored value is the item's own idx, not the pager position. If the adapter returns
        // null for this position, nothing is saved and the screen stays open.
        Skin_ViewPager_Item skinViewPagerItem = adapter.getItem(mSkinPosition);
        if (skinViewPagerItem != null) {
            Log.d(TAG, "doDone idx : " + skinViewPagerItem.getIdx());
            helper.setCurrentSkinIdx(skinViewPagerItem.getIdx());
            back();
        }
    }

    public void back() {
        this.finish();
    }

    /**
     * The same containment rule guards the downloads. Both paths are canonicalized, and the target
     * must lie strictly below the files directory. An IOException reaches the loop's catch, which
     * keeps the download flag set.
     */
    private boolean isInFilesDir(String name) throws IOException {
        File base = getFilesDir().getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }
}
