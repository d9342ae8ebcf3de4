/*
 * Puts an icon and a caption, inflated from a layout, into this horizontal row with its items
 * centred vertically; setImageResource and setText change each one.
 */
package com.zenvevik.snipper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevik.snipper.R;

/**
 * A row of an icon followed by a caption.
 */
public class ImageTextButton extends LinearLayout {
    private final ImageView mImage;
    private final TextView mText;

    public ImageTextButton(Context context) {
        this(context, null);
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The orientation and gravity set above apply to the inflated children, which are attached
        // directly to this view.
        LayoutInflater.from(context).inflate(R.layout.image_text_button_compound, this);
        mImage = (ImageView) findViewById(R.id.image_text_button_image);
        mText = (TextView) findViewById(R.id.image_text_button_text);
    }

    public void setImageResource(int resId) {
        mImage.setImageResource(resId);
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }
}
