/*
 * Result codes: NO_ERROR alongside eight error kinds.
 */
package com.zenvevik.snipper.consts;

public enum ErrorCodes {
    NO_ERROR,
    NETWORK_ABSENT,
    WIFI_ABSENT,
    UNKNOWN_ERROR,
    USER_NOT_REGISTERED,
    UNAVAILABLE,
    MISSING_CREDENTIALS,
    INVALID_CREDENTIALS,
    WRONG_MEDIA_TYPE
}
