package com.zenvevik.snipper.helpers;

/**
 * Told when the user followed or unfollowed someone (or something), so that the listener can
 * refresh what depends on it.
 */
public interface OnSubscriptionChangeListener {
    void onChange();
}
