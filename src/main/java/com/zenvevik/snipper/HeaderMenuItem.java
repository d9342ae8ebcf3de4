/*
 * A drawer menu entry that works only as a section header. It is never enabled, has no click
 * listener, and inflates its own header layout showing the given text.
 */
package com.zenvevik.snipper;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

class HeaderMenuItem implements DrawerMenuItem {

    private final String mText;

    public HeaderMenuItem(String text){
        mText = text;
    }

    @Override
    public boolean isEnabled(){
        return false;
    }

    @Override
    public View getView(Context context) {
        final View inflatedView = LayoutInflater.from(context).inflate(R.layout.drawer_menu_header, null);

        final String text = mText;

        // A null or empty text leaves the header TextView as the layout defines it.
        if(!TextUtils.isEmpty(text)) {
            final TextView tv = (TextView) inflatedView.findViewById(R.id.header_text);
            tv.setText(text);
        }

        return inflatedView;
    }

    @Override
    public View.OnClickListener getOnClickListener() {
        return null;
    }
}
