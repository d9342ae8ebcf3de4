package com.zenvevik.snipper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * A multi-line EditText whose keyboard still shows its IME action (e.g. "Done", from
 * android:imeOptions or setImeActionLabel) where a multi-line editor would get an Enter key.
 */
public class MultilineEditTextWithImeOptions extends EditText {

    public MultilineEditTextWithImeOptions(Context context) {
        this(context, null);
    }

    public MultilineEditTextWithImeOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection connection = super.onCreateInputConnection(outAttrs);
        // multi-line editors are given IME_FLAG_NO_ENTER_ACTION; drop it so the action key shows
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }
}
