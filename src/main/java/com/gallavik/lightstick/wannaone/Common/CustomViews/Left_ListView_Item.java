package com.gallavik.lightstick.wannaone.Common.CustomViews;

/**
 * Immutable pair of a side-menu title and its icon resource.
 */
public class Left_ListView_Item {

    private String mTitle;
    private int mIcon;

    Left_ListView_Item(String title, int icon){
        mTitle = title;
        mIcon = icon;
    }

    public String getTitle(){
        return mTitle;
    }
    public int getIconResource() { return mIcon; }
}
