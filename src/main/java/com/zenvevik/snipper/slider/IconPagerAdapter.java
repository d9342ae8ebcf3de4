/*
 * Adapter contract that supplies an icon resource ID for each index, plus an item count.
 */
package com.zenvevik.snipper.slider;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
