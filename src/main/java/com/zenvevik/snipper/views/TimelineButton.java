/*
 * A clickable horizontal row that inflates an icon, a spinner and a text into itself. It takes an
 * optional icon from the layout's android:src attribute, and while work runs it swaps the icon for
 * the spinner and disables itself.
 */
package com.zenvevik.snipper.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvevik.snipper.R;

/**
 * Button of a timeline cell: an icon followed by a count. While an action runs the icon makes
 * room for a spinner. The icon can be given in the layout with android:src.
 */
public class TimelineButton extends LinearLayout {
    private final ImageView mIcon;
    private final ProgressBar mProgress;
    private final TextView mText;

    public TimelineButton(Context context) {
        this(context, null);
    }

    public TimelineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.timeline_button_compound, this);
        mIcon = (ImageView) findViewById(R.id.timeline_button_icon);
        mProgress = (ProgressBar) findViewById(R.id.timeline_button_progress);
        mText = (TextView) findViewById(R.id.timeline_button_text);

        // Only android:src is requested, so index 0 is that attribute. getResourceId returns 0
        // when the attribute is absent, and the icon then keeps whatever the inflated layout gave
        // it.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
        final int iconRes = a.getResourceId(0, 0);
        a.recycle();
        if (iconRes != 0) {
            mIcon.setImageResource(iconRes);
        }
    }

    public void setImageResource(int resId) {
        mIcon.setImageResource(resId);
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    /**
     * The spinner and the icon always get opposite visibilities. Disabling the row keeps touches
     * from performing its click until setInProgress(false) enables it again.
     */
    public void setInProgress(boolean inProgress) {
        mProgress.setVisibility(inProgress ? VISIBLE : GONE);
        mIcon.setVisibility(inProgress ? GONE : VISIBLE);
        setEnabled(!inProgress);
    }
}
