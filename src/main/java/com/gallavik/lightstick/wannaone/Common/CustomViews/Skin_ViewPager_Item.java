package com.gallavik.lightstick.wannaone.Common.CustomViews;

/**
 * Immutable pair of a skin index and a display name.
 */
public class Skin_ViewPager_Item {

    private int mIdx;
    private String mName;

    Skin_ViewPager_Item(int idx, String name){
        mIdx = idx;
        mName = name;
    }

    public int getIdx() { return mIdx; }
    public String getName(){
        return mName;
    }
}
