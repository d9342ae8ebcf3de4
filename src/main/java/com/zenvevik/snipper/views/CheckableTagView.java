/*
 * Tag label that flips between checked and unchecked on each click. Checked shows underlined
 * purple text and unchecked shows plain white text. Both use a bold typeface loaded from a font
 * asset.
 */
package com.zenvevik.snipper.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenvevik.snipper.R;

public class CheckableTagView extends TextView implements View.OnClickListener {
    private boolean mChecked;

    public CheckableTagView(Context context) {
        this(context, null);
    }

    public CheckableTagView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableTagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Hai.ttf");
        setTypeface(tf, Typeface.BOLD);
        setState(false);
    }

    public void setState(boolean check) {
        this.mChecked = check;
        // Only the underline bit changes: OR sets it, AND with its complement clears it, and all
        // other paint flags are kept.
        int flags = getPaint().getFlags();
        if (mChecked) {
            getPaint().setFlags(flags | Paint.UNDERLINE_TEXT_FLAG);
            setTextColor(getContext().getResources().getColor(R.color.snipperPurpleText));
        } else {
            getPaint().setFlags(flags & ~Paint.UNDERLINE_TEXT_FLAG);
            setTextColor(getContext().getResources().getColor(R.color.white));
        }
        // Invalidating forces a redraw so the changed paint flag shows on screen.
        invalidate();
    }

    @Override
    public void onClick(View v) {
        setState(!mChecked);
    }

    @Override
    public String toString() {
        // For a tag whose text is music, this yields CheckableTagView @ [music].
        return String.format("%s @ [%s]", CheckableTagView.class.getSimpleName(), getText());
    }
}
