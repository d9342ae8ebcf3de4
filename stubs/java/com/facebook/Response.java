/*
 * Stand-in for com.facebook.Response from the Facebook Android SDK 3.x, used because that SDK
 * cannot be had here. The stand-in's requests hand their results to the callbacks directly, so a
 * Response carries nothing more.
 */
package com.facebook;

public class Response {
}
