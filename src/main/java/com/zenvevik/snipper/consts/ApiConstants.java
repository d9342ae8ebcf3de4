/*
 * Server base URLs for three environments, with the production URL chosen as the default.
 */
package com.zenvevik.snipper.consts;

public class ApiConstants
{
    public final static String BASE_URL_V3_PRODUCTION = "https://api.zenvevik.com";
    public final static String DEFAULT_BASE_URL_V3 = BASE_URL_V3_PRODUCTION;
    /**
     * The development and test URLs use plain http and carry a path segment after the host, unlike
     * production.
     */
    public final static String BASE_URL_V3_DEVELOPMENT = "http://app-dev.zenvevik.com/snipper-api";
    public final static String BASE_URL_V3_TEST = "http://app-test.zenvevik.com/snipper-api";
}
