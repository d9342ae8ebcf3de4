package com.zenvevik.snipper.helpers;

import android.view.MenuItem;

/**
 * Gives the platform {@link MenuItem} that framework helpers such as the drawer toggle expect for
 * an item selected in the action bar. With the platform/AppCompat action bar the selected item
 * already is one, so it is handed on as it is.
 */
public class MenuItemCompatHelper {

    public static MenuItem getMenuItem(MenuItem item) {
        return item;
    }
}
