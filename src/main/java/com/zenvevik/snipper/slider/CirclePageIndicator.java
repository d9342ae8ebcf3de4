/*
 * Draws a centred row of outlined dots, one per page of the attached ViewPager, plus a filled dot
 * that slides between them as the pager scrolls. The view registers itself as the pager's
 * page-change listener and keeps the current page and scroll offset from those callbacks. It
 * passes each callback on to an optional second listener. Dot sizes are in density-independent
 * units, so they keep their physical size on any screen. onMeasure and onDraw both work from the
 * adapter's page count, so the measured width and the drawn row agree.
 */
package com.zenvevik.snipper.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles under a pager, one per page: the current page's circle is filled, the others
 * are outlined. The filled circle slides along while the pages are dragged.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    /**
     * The dot radius is 4 dp and the gap between dots is 8 dp, both converted to pixels in the
     * constructor.
     */
    private final float mRadius;
    private final float mGap;
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    /**
     * How far, from 0 to 1, the pager has moved from mCurrentPage toward the next page; the filled
     * dot is drawn that far along.
     */
    private float mPageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mGap = 8 * density;

        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(density);
        mStrokePaint.setColor(Color.WHITE);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(Color.WHITE);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // If the pager is the same one, nothing changes; returning early also stops this listener
        // from being registered a second time.
        if (mViewPager == view) {
            return;
        }
        // Detaches from the old pager so that its scrolling no longer moves these dots.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        // The new pager may have a different page count, so the view's width has to be measured
        // again.
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        // Setting the page here as well moves the dot at once, without waiting for the pager's
        // callbacks.
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, position is the page on the left and the offset shows how far the next
        // page has come in. For example, position 1 with offset 0.25 draws the filled dot a
        // quarter of the way from dot 1 to dot 2.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While a scroll is under way the offset is non-zero and onPageScrolled already moves the
        // dot; only when the pager is at rest does a selection move the dot straight to the page.
        if (mPageOffset == 0) {
            mCurrentPage = position;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    private int getPageCount() {
        return mViewPager == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getPageCount();
        final float stroke = mStrokePaint.getStrokeWidth();
        // The width is count diameters, plus count-1 gaps, plus one stroke width so the
        // half-strokes at both ends fit. For example, at density 2 with 3 pages: 3*16 + 2*16 + 2 =
        // 82 px. With 0 pages, the width is just the stroke width.
        final int contentWidth = (int) Math.ceil(count * 2 * mRadius + Math.max(0, count - 1) * mGap + stroke);
        final int contentHeight = (int) Math.ceil(2 * mRadius + stroke);
        setMeasuredDimension(
                resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getPageCount();
        // With no pages there is nothing to draw, and the row width below would come out negative.
        if (count == 0) {
            return;
        }

        final float step = 2 * mRadius + mGap;
        final float rowWidth = count * 2 * mRadius + (count - 1) * mGap;
        final float innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The first dot's centre is found by centring the row in the padded area and moving in one
        // radius. For example, with inner width 100 and row width 80 (r = 8), firstX = left
        // padding + 10 + 8.
        final float firstX = getPaddingLeft() + (innerWidth - rowWidth) / 2 + mRadius;
        final float y = getPaddingTop() + innerHeight / 2;

        for (int i = 0; i < count; i++) {
            canvas.drawCircle(firstX + i * step, y, mRadius, mStrokePaint);
        }
        // The filled dot is drawn over the outlined dot of the current page, moved by the scroll
        // offset toward the next dot.
        canvas.drawCircle(firstX + (mCurrentPage + mPageOffset) * step, y, mRadius, mFillPaint);
    }
}
