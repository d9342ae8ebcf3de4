package com.zenvevik.snipper.helpers;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.zenvevik.snipper.TagTimelineFragmentActivity;
import com.zenvevik.snipper.UserTimelineFragmentActivity;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.SearchUsersTask;
import com.zenvevik.snipper.models.api.User;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the "#tags" and "@names" of a text into links and hands the result to a
 * {@link TextListener}. A tag link opens the tag's timeline; a name link looks the user up by
 * snippername and opens that user's timeline.
 */
public class SnipperTextParser {
    private static final String TAG = SnipperTextParser.class.getSimpleName();

    private static final Pattern LINK_PATTERN = Pattern.compile("([#@])([A-Za-z0-9_]+)");

    public interface TextListener {
        void onText(SpannableString spannable);
    }

    private final Context mContext;
    private final TextListener mListener;
    private SearchUsersTask mSearchUsersTask;

    public SnipperTextParser(Context context, TextListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void parse(String text) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        Matcher matcher = LINK_PATTERN.matcher(spannable);
        while (matcher.find()) {
            final String word = matcher.group(2);
            ClickableSpan span;
            if ("#".equals(matcher.group(1))) {
                span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openTag(word);
                    }
                };
            } else {
                span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openUser(word);
                    }
                };
            }
            spannable.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mListener.onText(spannable);
    }

    /**
     * Stops a user look-up that is still running.
     */
    public void destroy() {
        if (mSearchUsersTask != null) {
            mSearchUsersTask.cancel(true);
            mSearchUsersTask = null;
        }
    }

    private void openTag(String tagText) {
        Intent intent = new Intent(mContext, TagTimelineFragmentActivity.class);
        intent.putExtra(TagTimelineFragmentActivity.EXTRA_TAG_TEXT, tagText);
        mContext.startActivity(intent);
    }

    private void openUser(final String snippername) {
        if (DBGConfig.allowLogs) Log.d(TAG, "openUser: " + snippername);
        destroy();
        mSearchUsersTask = new SearchUsersTask(snippername, new HttpOutcomeListener() {
            @Override
            public void onResult(HttpResult result) {
                if (result != HttpResult.OK) {
                    return;
                }
                List<User> users = mSearchUsersTask.getUserList();
                mSearchUsersTask = null;
                if (!users.isEmpty()) {
                    Intent intent = new Intent(mContext, UserTimelineFragmentActivity.class);
                    intent.putExtra(UserTimelineFragmentActivity.EXTRA_KEY_USER_ID, users.get(0).mId);
                    mContext.startActivity(intent);
                }
            }
        });
        mSearchUsersTask.setExactMatch(true);
        mSearchUsersTask.addScopeField(SearchUsersTask.ScopedField.SNIPPER_NAME);
        mSearchUsersTask.execute();
    }
}
