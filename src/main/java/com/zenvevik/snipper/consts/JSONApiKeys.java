/*
 * String keys for JSON fields, kept in one place so each name is spelled only once. Every value is
 * lowercase letters with no spaces, underscores or digits, even where the Java name adds
 * underscores. Lookups must therefore use these constants exactly, case included.
 */
package com.zenvevik.snipper.consts;

public class JSONApiKeys {


    /**
     * DISPLAYNAME, OWNERDISPLAYNAME and USER_DISPLAY_NAME are three different strings and cannot
     * stand in for one another.
     */
    public final static String DISPLAYNAME = "displayname";
    public final static String CAPTION = "caption";
    public final static String ISPRIVATE = "isprivate";
    public final static String ISFEATURED = "isfeatured";
    public final static String LOGOFILEPOINTER = "logofilepointer";
    public final static String OWNERID = "ownerid";
    public final static String PUBLICCHANNELCOUNT = "publicchannelcount";
    public final static String FOLLOWINGCHANNELCOUNT = "followingchannelcount";
    public final static String PROFILETEXT = "profiletext";
    public final static String OWNERDISPLAYNAME = "ownerdisplayname";
    public final static String ISOWNER = "isowner";
    public final static String ISSUBSCRIBED = "issubscribed";
    public final static String ISBROADCASTER = "isbroadcaster";
    /**
     * CLIPCOUNT and NUMBEROFCLIPS are separate keys with separate values. Using one where the
     * other is expected will not match.
     */
    public final static String CLIPCOUNT = "clipcount";
    public final static String SUBSCRIBERS = "subscribers";
    public final static String DESCRIPTION = "description";
    public final static String LOGOURL = "logourl";
    public final static String STATUSCODE = "statuscode";
    public final static String CHANNELSOWNED = "channelsowned";
    public final static String FIRSTNAME = "firstname";
    public final static String LASTNAME = "lastname";
    public final static String PHONENUMBER = "phonenumber";
    public final static String PICTUREURL = "pictureurl";
    public final static String USERS = "users";
    public final static String BROADCASTINGPUBLICCHANNELS = "broadcastingpublicchannels";
    public final static String BROADCASTINGPRIVATECHANNELS = "broadcastingprivatechannels";
    public final static String CHANNELS = "channels";
    public final static String CLIPS = "clips";
    public final static String INVITATIONS = "invitations";
    public final static String MESSAGE = "message";
    public final static String TITLE = "title";
    public final static String DURATION = "duration";
    public final static String DATECREATED = "datecreated";
    public final static String DATEPOSTED = "dateposted";
    public final static String VIDEOURL = "videourl";
    public final static String OWNERPICTUREURL = "ownerpictureurl";
    public final static String POSTEDBY = "postedby";
    public final static String CATEGORY = "category";
    /**
     * The Java name has an underscore but the key does not: USER_DISPLAY_NAME is userdisplayname.
     * CHANNEL_NAME and USER_NAME follow the same pattern.
     */
    public final static String USER_DISPLAY_NAME = "userdisplayname";
    public final static String CHANNEL_NAME = "channelname";
    public final static String USER_NAME = "username";
    public final static String NUMBEROFCLIPS = "numberofclips";
    public final static String NUMBEROFBROADCASTERS = "numberofbroadcasters";
    public final static String NUMBEROFSUBSCRIPTIONS = "numberofsubscriptions";
    /**
     * ID is the bare key id. Keys such as OWNERID are distinct strings and do not match it.
     */
    public final static String ID = "id";
    public final static String CHANNELTITLE = "channeltitle";
    public final static String THUMB = "thumb";
    /**
     * URL, LOGOURL, PICTUREURL, VIDEOURL and OWNERPICTUREURL are all distinct keys. Only the exact
     * key present in a JSON object will match.
     */
    public final static String URL = "url";
    public final static String EMAIL = "email";
    public final static String IMAGE = "image";
    public final static String RETURNCOLLECTION = "returncollection";

}
