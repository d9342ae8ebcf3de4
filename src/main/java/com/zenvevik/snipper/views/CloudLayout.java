/*
 * Places word views in rows that wrap when the next word would go past the width, then centres
 * each row and the whole block of rows. onMeasure and onLayout break rows by the same rule, so the
 * measured size matches where the children are placed. Children marked GONE are skipped in both.
 * No spacing is added between words or between rows; any gap comes from the children's own
 * measured size.
 */
package com.zenvevik.snipper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children (words) out as a cloud: they fill rows from left to right, each row is
 * centred horizontally and the whole block of rows is centred vertically.
 */
public class CloudLayout extends ViewGroup {

    public CloudLayout(Context context) {
        this(context, null);
    }

    public CloudLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // When the width is unbounded the rows never wrap, so every word goes into a single row.
        final int maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int rowWidth = 0;
        int rowHeight = 0;
        int widest = 0;
        int totalHeight = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // measureChild passes the parent's specs on to the child, with this view's padding
            // taken off.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            final int w = child.getMeasuredWidth();
            final int h = child.getMeasuredHeight();

            // A word that does not fit starts a new row, unless the current row is empty. This way
            // a word wider than the space gets a row to itself. For example, with maxWidth 100 and
            // widths 60, 50 and 120, the result is three rows, and widest is 120.
            if (rowWidth > 0 && rowWidth + w > maxWidth) {
                widest = Math.max(widest, rowWidth);
                totalHeight += rowHeight;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += w;
            rowHeight = Math.max(rowHeight, h);
        }
        // The loop never closes the last row, so it is closed here. With no visible children, both
        // totals stay 0 and only the padding is left.
        widest = Math.max(widest, rowWidth);
        totalHeight += rowHeight;

        final int width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        final int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows are broken against the width actually given here, which can differ from the width
        // offered during measuring.
        final int availableWidth = r - l - getPaddingLeft() - getPaddingRight();

        // split the visible children into rows that fit the width
        final List<List<View>> rows = new ArrayList<List<View>>();
        final List<Integer> rowWidths = new ArrayList<Integer>();
        final List<Integer> rowHeights = new ArrayList<Integer>();
        List<View> row = new ArrayList<View>();
        int rowWidth = 0;
        int rowHeight = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final int w = child.getMeasuredWidth();
            // Uses the same rule as onMeasure: wrap only if the row already holds a word and this
            // word would overflow.
            if (!row.isEmpty() && rowWidth + w > availableWidth) {
                rows.add(row);
                rowWidths.add(rowWidth);
                rowHeights.add(rowHeight);
                row = new ArrayList<View>();
                rowWidth = 0;
                rowHeight = 0;
            }
            row.add(child);
            rowWidth += w;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Adds the last, still open row, unless there were no visible children.
        if (!row.isEmpty()) {
            rows.add(row);
            rowWidths.add(rowWidth);
            rowHeights.add(rowHeight);
        }

        int totalHeight = 0;
        for (int h : rowHeights) {
            totalHeight += h;
        }

        final int availableHeight = b - t - getPaddingTop() - getPaddingBottom();
        // Centres the block of rows vertically. For example, with 300 available and 100 of rows,
        // top is the top padding plus 100. A block taller than the space starts at the top padding
        // and runs past the bottom.
        int top = getPaddingTop() + Math.max(0, (availableHeight - totalHeight) / 2);

        for (int i = 0; i < rows.size(); i++) {
            final int height = rowHeights.get(i);
            // Each row is centred on its own. A row wider than the space starts at the left
            // padding instead of to its left.
            int left = getPaddingLeft() + Math.max(0, (availableWidth - rowWidths.get(i)) / 2);
            for (View child : rows.get(i)) {
                final int w = child.getMeasuredWidth();
                final int h = child.getMeasuredHeight();
                // words of one row share a vertical centre line
                final int childTop = top + (height - h) / 2;
                child.layout(left, childTop, left + w, childTop + h);
                left += w;
            }
            top += height;
        }
    }
}
