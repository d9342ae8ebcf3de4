/*
 * Builds the public web link for a clip by appending its remote id, unencoded, to a fixed
 * query-string prefix.
 */
package com.zenvevik.snipper.consts;

public class Urls
{
    public final static String PUBLIC_CLIP_VIEW_URL = "http://www.zenvevik.com/?clipId=";

    public static String makePublicClipViewUrl(String remoteId)
    {
        return PUBLIC_CLIP_VIEW_URL+remoteId;
    }
}
