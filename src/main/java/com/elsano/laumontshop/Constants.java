/*
 * App-wide values; TOKEN is mutable shared state holding the push token.
 */
package com.elsano.laumontshop;

public final class Constants {
    public static final String LOG = "laumontshop";
    public static final boolean LANDSCAPE_ENABLED = true;
    public static String TOKEN = "";
}
