/*
 * Names which timeline to show: home, a user's or a tag's, with mId as the identifier. The spec
 * travels through an Android Bundle as a Serializable keyed by the class's simple name.
 */
package com.zenvevik.snipper.models;

import android.os.Bundle;

import java.io.Serializable;

public class TimelineSpec implements Serializable {
    private static final long serialVersionUID = 1159822913111450208L;
    private static final String TAG = TimelineSpec.class.getSimpleName();

    public enum Type {
        Home,
        User,
        Tag
    }

    public final Type mType;
    public String mId;

    public TimelineSpec(Type pType, String pId) {
        mType = pType;
        mId = pId;
    }

    public void pack(Bundle bundle) {
        bundle.putSerializable(TAG, this);
    }

    /**
     * Returns null when the bundle holds nothing under TAG. Any other type stored under that key
     * makes the cast throw ClassCastException.
     */
    public static TimelineSpec unpack(Bundle bundle) {
        return (TimelineSpec) bundle.getSerializable(TAG);
    }

    /**
     * Convenience wrapper returning a fresh Bundle holding only this spec.
     */
    public Bundle wrapInBundle() {
        Bundle bundle = new Bundle();
        this.pack(bundle);
        return bundle;
    }
}
