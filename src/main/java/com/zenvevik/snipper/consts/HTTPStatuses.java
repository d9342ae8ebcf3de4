/*
 * Status codes stored as strings, so they must be compared with equals against string codes, not
 * against int values.
 */
package com.zenvevik.snipper.consts;

public class HTTPStatuses {
    public final static String HTTP_200 = "200" ; //OK
    public final static String HTTP_300 = "300" ;
    public final static String HTTP_301 = "301" ;
    public final static String HTTP_302 = "302" ;
    /**
     * The values 323 through 360 are not standard HTTP statuses. Only the strings themselves are
     * defined here.
     */
    public final static String HTTP_323 = "323" ;
    public final static String HTTP_324 = "324" ;
    public final static String HTTP_325 = "325" ;
    public final static String HTTP_327 = "327" ;
    public final static String HTTP_328 = "328" ;
    public final static String HTTP_360 = "360" ;
}
