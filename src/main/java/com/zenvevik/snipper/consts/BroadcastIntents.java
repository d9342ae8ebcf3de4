/*
 * Action strings for broadcasts inside the app, plus a builder for the clip-changed broadcast that
 * carries the clip's id in a data URI.
 */
package com.zenvevik.snipper.consts;

import android.content.Intent;
import android.net.Uri;

public class BroadcastIntents
{
    public static final String ACTION_NEWS_ITEM_READ = "com.zenvevik.snipper.action.NEWS_ITEM_READ";

    public static final String ACTION_CLIP_CHANGED = "com.zenvevik.snipper.action.CLIP_CHANGED";

    public static final String ACTION_TAG_SUBSCRIPTION_CHANGED = "com.zenvevik.snipper.action.TAG_SUBSCRIPTION_CHANGED";

    public static final String ACTION_FOLLOWEE_CHANGED = "com.zenvevik.snipper.action.FOLLOWEE_CHANGED";

    public static final String ACTION_USER_DETAILS_CHANGED = "com.zenvevik.snipper.action.USER_DETAILS_CHANGED";

    /**
     * The action text ends in NEWS_ITEMS_CHANGED rather than the constant's own name. Senders and
     * receivers must both use this constant and not a typed string.
     */
    public static final String ACTION_NEWS_NR_OF_ITEMS_CHANGED = "com.zenvevik.snipper.action.NEWS_ITEMS_CHANGED";


    /**
     * Used as the URI scheme of broadcast data, so an IntentFilter can match these broadcasts by
     * scheme and host.
     */
    public final static String SNIPPER_DATA_SCHEME="snipper";

    public static Intent createClipChangedIntent(String remoteId)
    {
        Intent intent=new Intent(ACTION_CLIP_CHANGED);
        intent.setData(Uri.parse(SNIPPER_DATA_SCHEME+"://"+"clips"+"/"+remoteId));
        return intent;
    }
}
