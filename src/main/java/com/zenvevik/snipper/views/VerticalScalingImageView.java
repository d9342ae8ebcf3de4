/*
 * An ImageView whose height follows from its measured width and the drawable's aspect ratio, with
 * an optional bitmap drawn centered on top. The overlay bitmap and its size are set separately and
 * are read only in onDraw. Neither setter invalidates the view, so a change shows at the next
 * redraw. Until setOverlaySize is called, the size is 0 by 0.
 */
package com.zenvevik.snipper.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VerticalScalingImageView extends ImageView {

    private final Rect mOverlayTarget;
    private final Paint mPaint;

    private Bitmap mOverlayBitmap;

    private int mOverlayWidth;
    private int mOverlayHeight;

    public VerticalScalingImageView(Context context) {
        this(context, null);
    }

    public VerticalScalingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalScalingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mOverlayTarget = new Rect();

        // Bitmap filtering smooths the overlay when it is scaled into its target rectangle.
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    public void setOverlayImage(Bitmap bitmap) {
        mOverlayBitmap = bitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final Drawable drawable = getDrawable();
        if(drawable != null) {
            final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            // For example, a width of 1080 with a 400x300 drawable gives 300*1080/400 = 810.
            // Multiplying before dividing avoids integer truncation of the ratio.
            final int measuredHeight = drawable.getIntrinsicHeight() * measuredWidth / drawable.getIntrinsicWidth();
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
        else {
            // With no drawable there is no aspect ratio, so normal ImageView measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setOverlaySize(int width, int height) {
        mOverlayWidth = width;
        mOverlayHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(mOverlayBitmap != null) {
            canvas.save();

            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);
            mPaint.setDither(true);

            final int width = this.getWidth();
            final int height = this.getHeight();
            // Centers the overlay. A 1080x810 view with a 200x200 overlay gives left 440, top 305,
            // right 640 and bottom 505.
            mOverlayTarget.left = width / 2 - mOverlayWidth / 2;
            mOverlayTarget.top = height / 2 - mOverlayHeight / 2;
            mOverlayTarget.right = mOverlayTarget.left + mOverlayWidth;
            mOverlayTarget.bottom = mOverlayTarget.top + mOverlayHeight;

            // A null source rectangle draws the whole bitmap, scaled into the target.
            canvas.drawBitmap(mOverlayBitmap, null, mOverlayTarget, mPaint);
            canvas.restore();
        }
    }
}
