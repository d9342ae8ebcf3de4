/*
 * Compound indicator for a three-state check that shows either a progress view or a status icon.
 * Each state shows exactly one of the two. It uses INVISIBLE rather than GONE, so the indicator
 * keeps its size when the state changes. A new indicator starts in CHECKING.
 */
package com.zenvevik.snipper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvevik.snipper.R;

public class CheckIndicator extends FrameLayout {
    public enum State {
        CHECKING, VALID, INVALID
    }

    public View mProgress;
    public ImageView mImageView;

    public CheckIndicator(Context context) {
        this(context, null);
    }

    public CheckIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating with this view as root attaches the layout's children to this FrameLayout, so
        // the findViewById calls below find them.
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.check_indicator_compound, this);

        mProgress = findViewById(R.id.progress);
        mImageView = (ImageView) findViewById(R.id.icon);
        setState(State.CHECKING);
    }

    /**
     * INVALID sets the denied icon and VALID the allowed icon on the same ImageView; only its
     * image changes between the two.
     */
    public void setState(State state) {
        switch (state) {
            case CHECKING:
                mProgress.setVisibility(View.VISIBLE);
                mImageView.setVisibility(View.INVISIBLE);
                break;

            case INVALID:
                mProgress.setVisibility(View.INVISIBLE);
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageResource(R.drawable.indicator_denied_icon);
                break;

            case VALID:
                mProgress.setVisibility(View.INVISIBLE);
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageResource(R.drawable.indicator_allowed_icon);
                break;

            default:
        }
    }
}
