/*
 * Immutable pair of an index and a display name; the constructor is package-private, so only code
 * in this package creates items.
 */
package com.gallavik.lightstick.wannaone.Common.CustomViews;

public class Control_ViewPager_Item {

    private int mIdx;
    private String mName;

    Control_ViewPager_Item(int idx, String name){
        mIdx = idx;
        mName = name;
    }

    public int getIdx() { return mIdx; }
    public String getName(){
        return mName;
    }
}
