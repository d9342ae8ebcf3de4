package com.zenvevik.snipper;

import android.content.Context;
import android.view.View;

/**
 *
 * Menu item for the drawer menu
 *
 */
interface DrawerMenuItem {

    public abstract View getView(Context context);

    public abstract View.OnClickListener getOnClickListener();

    public abstract boolean isEnabled();
}
