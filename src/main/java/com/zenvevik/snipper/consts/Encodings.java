/*
 * Keeps the UTF-8 charset name string in one place.
 */
package com.zenvevik.snipper.consts;

public class Encodings
{
    public final static String UTF8 = "UTF-8";
}
