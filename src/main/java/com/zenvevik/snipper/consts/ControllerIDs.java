/*
 * Deprecated set of distinct int ids running consecutively from 9 to 22.
 */
package com.zenvevik.snipper.consts;

@Deprecated
public class ControllerIDs {
    /**
     * These are compile-time constants, so Java inlines them into the code that reads them.
     * Changing a number means rebuilding every caller.
     */
    public final static int SEARCH = 9;
    public final static int FEATURED = 10;
    public final static int POPULAR = 11;
    public final static int USERS = 12;
    public final static int INCOMING = 13;
    public final static int OUTGOING = 14;
    public final static int SUBSCRIBEDTO = 15;
    public final static int PROFILEDATA = 16;
    public final static int CHANNELDETAIL = 17;
    public final static int COMMENTLIST = 18;
    public final static int POSTCOMMENT = 19;
    public final static int FOLLOWERS = 20;
    public final static int ENTERPRIVATECHANNEL = 21;
    public final static int BROADCASTERS = 22;
}
