package com.zenvevik.snipper.helpers;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Tokenizer for "@name" mentions: the token is the name typed right after an '@' (the '@' stays
 * in the text), and a completed name is followed by a space.
 */
public class SnipperContentTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    private static final char MENTION = '@';

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        while (i > 0 && isNameChar(text.charAt(i - 1))) {
            i--;
        }
        if (i > 0 && text.charAt(i - 1) == MENTION) {
            return i;
        }
        // Not in a mention: an empty token, so nothing is completed
        return cursor;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();
        while (i < len && isNameChar(text.charAt(i))) {
            i++;
        }
        return i;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();
        if (i > 0 && text.charAt(i - 1) == ' ') {
            return text;
        }
        if (text instanceof Spanned) {
            SpannableString sp = new SpannableString(text + " ");
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
            return sp;
        }
        return text + " ";
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
