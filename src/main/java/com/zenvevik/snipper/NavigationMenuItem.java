package com.zenvevik.snipper;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

class NavigationMenuItem implements DrawerMenuItem {

    private final OnClickListener mOnClickListener;
    private final int             mIconResource;
    private final String          mText;

    public NavigationMenuItem(int iconResource, String text, OnClickListener onClickListener) {
        mIconResource = iconResource;
        mText = text;
        mOnClickListener = onClickListener;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public View getView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.drawer_menu_navigation_item, null);

        ImageView iv = (ImageView) view.findViewById(R.id.item_icon);

        if (mIconResource != 0) {
            iv.setImageResource(mIconResource);
        }

        TextView tv = (TextView) view.findViewById(R.id.item_text);

        if (!TextUtils.isEmpty(mText)) {
            tv.setText(mText);
        }

        return view;
    }

    @Override
    public OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

}
