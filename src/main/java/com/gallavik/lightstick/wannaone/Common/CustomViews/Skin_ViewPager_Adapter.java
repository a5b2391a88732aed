/*
 * Pager adapter for the skin picker with fourteen entries: a group entry with index 100, member
 * entries 1 to 11, then the group entry and member 1 again. Each page shows the entry's name and
 * an image. Index 100 always uses a bundled background, while member entries use a downloaded
 * profile image when the stored skin version data names an existing file, and the bundled drawable
 * for that member otherwise. Loading from disk goes through SkinActivity's image loader, so the
 * context must be that activity.
 */
package com.gallavik.lightstick.wannaone.Common.CustomViews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.Base.Constants;
import com.gallavik.lightstick.wannaone.Helper.DownloadHelper;
import com.gallavik.lightstick.wannaone.R;
import com.gallavik.lightstick.wannaone.Skin.SkinActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Skin_ViewPager_Adapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<Skin_ViewPager_Item> skinData;
    private Skin_ViewPager_Item mItem;

    public int currentIdx;

    public Skin_ViewPager_Adapter(Context context){
        mContext = context;
        skinData = new ArrayList<>();

        // Positions 0 and 12 both hold index 100, and positions 1 and 13 both hold index 1, so
        // those pairs of pages show the same content.
        this.add(new Skin_ViewPager_Item(100, mContext.getResources().getString(R.string.kSTRING_WANNAONE)));
        this.add(new Skin_ViewPager_Item(1, mContext.getResources().getString(R.string.kSTRING_MEMBER_0)));
        this.add(new Skin_ViewPager_Item(2, mContext.getResources().getString(R.string.kSTRING_MEMBER_1)));
        this.add(new Skin_ViewPager_Item(3, mContext.getResources().getString(R.string.kSTRING_MEMBER_2)));
        this.add(new Skin_ViewPager_Item(4, mContext.getResources().getString(R.string.kSTRING_MEMBER_3)));
        this.add(new Skin_ViewPager_Item(5, mContext.getResources().getString(R.string.kSTRING_MEMBER_4)));
        this.add(new Skin_ViewPager_Item(6, mContext.getResources().getString(R.string.kSTRING_MEMBER_5)));
        this.add(new Skin_ViewPager_Item(7, mContext.getResources().getString(R.string.kSTRING_MEMBER_6)));
        this.add(new Skin_ViewPager_Item(8, mContext.getResources().getString(R.string.kSTRING_MEMBER_7)));
        this.add(new Skin_ViewPager_Item(9, mContext.getResources().getString(R.string.kSTRING_MEMBER_8)));
        this.add(new Skin_ViewPager_Item(10, mContext.getResources().getString(R.string.kSTRING_MEMBER_9)));
        this.add(new Skin_ViewPager_Item(11, mContext.getResources().getString(R.string.kSTRING_MEMBER_10)));
        this.add(new Skin_ViewPager_Item(100, mContext.getResources().getString(R.string.kSTRING_WANNAONE)));
        this.add(new Skin_ViewPager_Item(1, mContext.getResources().getString(R.string.kSTRING_MEMBER_0)));
    }

    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {
        // Read again for every page; a null result means there is no local version data and
        // selects bundled drawables.
        JSONObject versionInfo = DownloadHelper.getInstance(mContext).loadLocalVersion(Constants.SKIN_JSON_NAME);

        // Holds the last position instantiated, not necessarily the visible page.
        this.currentIdx = position;
        Skin_ViewPager_Item item = this.getItem(position);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View layout = inflater.inflate(R.layout.skin_cell, null);

        TextView titleTextView = layout.findViewById(R.id.skin_cell_titleview);
        titleTextView.setText(item.getName());

        ImageView imageView = layout.findViewById(R.id.skin_imageView);

        // member drawables are consecutive resource ids starting at skin_member_01
        if(item.getIdx() == 100)
            imageView.setImageResource(R.drawable.bg_skin_image);
        else {
            if(versionInfo == null){
                // Index 1 maps to skin_member_01 and index 11 to skin_member_01 + 10, following
                // the resource-id rule above.
                imageView.setImageResource(item.getIdx() + R.drawable.skin_member_01 - 1);
                Log.d("test", "load from resource.");
            }else {
                // Null when the JSON has no matching member or fails to parse, which falls back to
                // the bundled image.
                String fileName = findMemberPath(versionInfo, item.getIdx());
                File filesDir = mContext.getFilesDir();
                // Uses the downloaded file only if it exists in the app's files directory; the
                // loader gets a file URI built from that directory and the file name.
                if(fileName != null && new File(filesDir, fileName).exists()){
                    ((SkinActivity)mContext).mImageLoader.displayImage("file://" + mContext.getFilesDir().getPath() + "/" + fileName, imageView);
                }else {
                    imageView.setImageResource(item.getIdx() + R.drawable.skin_member_01 - 1);
                }
                Log.d("test", "load from local disk.");
            }
        }

        // The page view itself is the key returned to the pager, matching isViewFromObject.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // Counts every entry, duplicates included.
        return skinData.size();
    }

    //--------------------------------------------------------------------------------/
    // Custom

    public int getCurrentIdx(){
        return this.currentIdx;
    }

    public Skin_ViewPager_Item getItem(int position) {
        return skinData.get(position);
    }

    public void add(Skin_ViewPager_Item item){
        skinData.add(item);
    }

    /**
     * Converts a one-based member index to the zero-based order used in the JSON, then returns the
     * profileName of the first image whose member order matches, or null if none does.
     */
    private String findMemberPath(JSONObject jsonObject, int idx){
        String result = null;
        // For example idx 1 becomes order 0 and idx 11 becomes order 10; a value of 0 or below is
        // left unchanged.
        if(idx>0) idx = idx-1;

        try {
            JSONObject member = null;
            for(int i=0; i<jsonObject.getJSONArray("images").length(); i++){
                if(jsonObject.getJSONArray("images").getJSONObject(i).getJSONObject("member").getInt("order") == idx){
                    member = jsonObject.getJSONArray("images").getJSONObject(i);
                    break;
                }
            }

            if(member != null){
                result = member.getString("profileName");
            }
        } catch (JSONException e) {
            // A missing key or wrong type anywhere ends the search with a null result instead of
            // throwing.
            e.printStackTrace();
        }

        return result;
    }
}
