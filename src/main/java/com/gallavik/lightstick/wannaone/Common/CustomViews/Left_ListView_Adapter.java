/*
 * Backs the side menu list with seven title-and-icon rows read from string and drawable resources.
 * The first row reads connect or disconnect depending on the Bluetooth flag given to the
 * constructor, and btConnectUiChange swaps only that row when the state changes. getView fills
 * each row from its item, reusing recycled row views.
 */
package com.gallavik.lightstick.wannaone.Common.CustomViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.R;

import java.util.ArrayList;

public class Left_ListView_Adapter extends BaseAdapter {

    private TextView titleLabel;
    private ImageView iconImageView;

    private Context mContext;
    private ArrayList<Left_ListView_Item> menuData;
    private Left_ListView_Item mItem;

    public Left_ListView_Adapter(Context context, boolean isBTConnected){
        mContext = context;
        menuData = new ArrayList<Left_ListView_Item>();

        if(isBTConnected) {
            menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_DISCONNECT), R.drawable.menu_icon01));
        }else {
            menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_CONNECT), R.drawable.menu_icon01));
        }
        menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_SKIN), R.drawable.menu_icon02));
        menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_BATTERY), R.drawable.menu_icon03));
        menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_PLACE), R.drawable.menu_icon04));
        menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_MUSICVIDEO), R.drawable.menu_icon05));
        menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_SOFTWARE), R.drawable.menu_icon06));
        menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_FAQ), R.drawable.menu_icon07));
    }

    /**
     * Row 0 always exists here because the constructor adds seven rows and nothing in this class
     * removes one without replacing it. Only the backing list changes; nothing here notifies the
     * attached list view.
     */
    public void btConnectUiChange(boolean isBTConnected){
        menuData.remove(0);
        if(isBTConnected) {
            Left_ListView_Item item = new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_DISCONNECT), R.drawable.menu_icon01);
            menuData.add(0, item);
        }else {
            Left_ListView_Item item = new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_CONNECT), R.drawable.menu_icon01);
            menuData.add(0, item);
        }
    }

    @Override
    public int getCount() {
        return menuData.size();
    }

    @Override
    public Left_ListView_Item getItem(int position) {
        return menuData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row is available, so a new row is inflated against
        // the parent without being attached to it.
        if(convertView == null)
        {
            LayoutInflater layout = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layout.inflate(R.layout.left_listview_item, parent, false);
            // The minimum height is in pixels, so its on-screen size varies with screen density.
            convertView.setMinimumHeight(80);
        }

        // Looked up in the row being filled, which may be a recycled one.
        this.titleLabel = convertView.findViewById(R.id.left_listview_titlelabel);
        this.iconImageView = convertView.findViewById(R.id.left_listview_iconimageview);

        mItem = getItem(position);
        // The item is null only if a null item was passed to add; the row then keeps whatever a
        // recycled view last showed.
        if(mItem != null) {
            titleLabel.setText(mItem.getTitle());
            iconImageView.setImageResource(mItem.getIconResource());
        }

        return convertView;
    }

    public void add(Left_ListView_Item item){
        // Appends after the fixed rows, so row 0 stays the connection row.
        menuData.add(item);
    }
}
