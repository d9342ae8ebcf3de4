package com.zenvevik.snipper.models.api;

/**
 * A tag suggested while posting a clip. FetchSuggestedTagsTask fills it from the JSON keys
 * "tag" (text) and "weight".
 */
public class SuggestedTag {
    private String mText;
    private float mWeight;

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public float getWeight() {
        return mWeight;
    }

    public void setWeight(float weight) {
        mWeight = weight;
    }
}
