/*
 * Declares getters for an auth realm, access token and token secret.
 */
package com.zenvevik.snipper.controllers;

public interface CredentialsProvider {

    String getAuthRealm();
    String getAuthAccessToken();
    String getAuthAccessTokenSecret();
}
