/*
 * Contract for models that can render themselves as a JSONObject.
 */
package com.zenvevik.snipper.models.api;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONSerializable {
    public JSONObject toJson() throws JSONException;
}
