/*
 * A TextView set up in code as a centred, single-line, evenly padded tag label. A caller switches
 * its background between a lighter colour and transparent.
 */
package com.zenvevik.snipper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.zenvevik.snipper.R;

/**
 * One suggested hashtag in the row of suggestions; every other one has a lighter background.
 */
public class SuggestedTagView extends TextView {

    public SuggestedTagView(Context context) {
        this(context, null);
    }

    public SuggestedTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 12 dp to pixels for this display. On a density of 2.0 the padding is 24 px on
        // every side, and the cast drops any fraction.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
    }

    public void setIsAlternate(boolean alternate) {
        if (alternate) {
            setBackgroundColor(getResources().getColor(R.color.register__half_white_color));
        } else {
            setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }
}
