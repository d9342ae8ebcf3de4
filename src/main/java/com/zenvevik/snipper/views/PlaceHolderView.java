/*
 * A vertical layout that centres its children. It inflates an image, a title and a text into
 * itself and exposes one setter for each of the three.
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
 * Placeholder shown instead of an empty list: an image, a title and a description.
 */
public class PlaceHolderView extends LinearLayout {
    private final ImageView mImage;
    private final TextView mTitle;
    private final TextView mText;

    public PlaceHolderView(Context context) {
        this(context, null);
    }

    public PlaceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Passing this as the root attaches the layout's children straight to this LinearLayout,
        // so the findViewById lookups below can resolve. They must come after the inflate, or the
        // final fields would be null.
        LayoutInflater.from(context).inflate(R.layout.place_holder_compound, this);
        mImage = (ImageView) findViewById(R.id.placeholder_image);
        mTitle = (TextView) findViewById(R.id.placeholder_title);
        mText = (TextView) findViewById(R.id.placeholder_text);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setText(String text) {
        mText.setText(text);
    }

    public void setImageWithResource(int resId) {
        mImage.setImageResource(resId);
    }
}
