/*
 * Stand-in for the base class of the HListView library (it.sephiroth.android.library.widget,
 * a horizontal ListView), used because that library cannot be had here. It is a plain working
 * horizontal scroller: item views sit in one horizontal LinearLayout inside a HorizontalScrollView,
 * and scrolling is reported through OnScrollListener like a list would. Only the members the app
 * calls are here.
 */
package it.sephiroth.android.library.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public abstract class AbsHListView extends HorizontalScrollView {

    /**
     * Told when the list scrolls, with positions counted over header and adapter views alike.
     */
    public interface OnScrollListener {
        public static final int SCROLL_STATE_IDLE = 0;
        public static final int SCROLL_STATE_TOUCH_SCROLL = 1;
        public static final int SCROLL_STATE_FLING = 2;

        public void onScrollStateChanged(AbsHListView view, int scrollState);

        public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /** Holds the header and item views, one after another from left to right. */
    protected final LinearLayout mItemContainer;

    private OnScrollListener mOnScrollListener;
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private ValueAnimator mSmoothScrollAnimator;

    public AbsHListView(Context context) {
        this(context, null);
    }

    public AbsHListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mItemContainer = new LinearLayout(context);
        mItemContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mItemContainer, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
        reportScroll();
    }

    /** Number of header and item views in the list. */
    public int getCount() {
        return mItemContainer.getChildCount();
    }

    public int getFirstVisiblePosition() {
        final int left = getScrollX();
        final int count = mItemContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            if (mItemContainer.getChildAt(i).getRight() > left) {
                return i;
            }
        }
        return 0;
    }

    public int getLastVisiblePosition() {
        final int right = getScrollX() + getWidth();
        for (int i = mItemContainer.getChildCount() - 1; i >= 0; i--) {
            if (mItemContainer.getChildAt(i).getLeft() < right) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scrolls by distance pixels (negative goes back) over duration milliseconds, at an even pace
     * when linear is true, otherwise easing in and out.
     */
    public void smoothScrollBy(int distance, int duration, boolean linear) {
        if (mSmoothScrollAnimator != null) {
            mSmoothScrollAnimator.cancel();
        }
        final int maxScroll = Math.max(0, mItemContainer.getWidth() - getWidth());
        final int target = Math.max(0, Math.min(maxScroll, getScrollX() + distance));
        mSmoothScrollAnimator = ValueAnimator.ofInt(getScrollX(), target);
        mSmoothScrollAnimator.setDuration(duration);
        mSmoothScrollAnimator.setInterpolator(linear ? new LinearInterpolator() : new AccelerateDecelerateInterpolator());
        mSmoothScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        mSmoothScrollAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            }
        });
        setScrollState(OnScrollListener.SCROLL_STATE_FLING);
        mSmoothScrollAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mSmoothScrollAnimator != null) {
                    mSmoothScrollAnimator.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        reportScroll();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        reportScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mSmoothScrollAnimator != null) {
            mSmoothScrollAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private void setScrollState(int scrollState) {
        if (scrollState != mScrollState) {
            mScrollState = scrollState;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(this, scrollState);
            }
        }
    }

    private void reportScroll() {
        if (mOnScrollListener != null) {
            final int count = getCount();
            final int first = getFirstVisiblePosition();
            final int visible = count == 0 ? 0 : Math.max(0, getLastVisiblePosition() - first + 1);
            mOnScrollListener.onScroll(this, first, visible, count);
        }
    }
}
