/*
 * Pager adapter over a fixed list of seven items, indices 0 to 6, each with a name string. Every
 * page inflates the same control_cell layout whatever its item. instantiateItem records the last
 * position it was asked for in currentIdx, which getCurrentIdx returns, and the ViewPager adds and
 * removes page views through instantiateItem and destroyItem.
 */
package com.gallavik.lightstick.wannaone.Common.CustomViews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavik.lightstick.wannaone.R;

import java.util.ArrayList;

public class Control_ViewPager_Adapter extends PagerAdapter  {

    private Context mContext;
    private ArrayList<Control_ViewPager_Item> controlData;
    private Control_ViewPager_Item mItem;
    public int currentIdx;

    public Control_ViewPager_Adapter(Context context){
        mContext = context;
        controlData = new ArrayList<>();

        this.add(new Control_ViewPager_Item(0,"나연"));
        this.add(new Control_ViewPager_Item(1,"정연"));
        this.add(new Control_ViewPager_Item(2,"모모"));
        this.add(new Control_ViewPager_Item(3,"사나"));
        this.add(new Control_ViewPager_Item(4,"지효"));
        this.add(new Control_ViewPager_Item(5,"미나"));
        this.add(new Control_ViewPager_Item(6,"다현"));
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Holds the last position instantiated, which need not be the page on screen when
        // neighbouring pages are built ahead of time.
        this.currentIdx = position;

        this.getItem(position);

        // Inflated with no parent, so the layout root's layout parameters are not applied and the
        // pager lays the page out itself.
        View layout = LayoutInflater.from(mContext).inflate(R.layout.control_cell, null);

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
        return controlData.size();
    }

    //--------------------------------------------------------------------------------/
    // Custom

    public int getCurrentIdx(){
        return this.currentIdx;
    }

    public Control_ViewPager_Item getItem(int position) {
        return controlData.get(position);
    }

    public void add(Control_ViewPager_Item item){
        controlData.add(item);
    }
}
