package com.zenvevik.snipper.views;

import android.content.Context;

/**
 * Square grid tile of a tag in My tags: the tile of TagLinearTileView, which already measures square,
 * its hashtag and a follow toggle that subscribes to the tag.
 */
public class SquareTagTileView extends TagLinearTileView {

    public SquareTagTileView(final Context context) {
        super(context);
        // keep the tile itself clickable in its grid while the toggle still takes taps
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }
}
