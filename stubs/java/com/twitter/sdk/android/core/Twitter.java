package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stand-in for Twitter Kit, written from the app's calls. As with the real kit, the application
 * calls {@link #initialize(Context)} once before any timeline is loaded.
 *
 * The API's address is a setting: the "TWITTER_URL" key of the application's default
 * SharedPreferences (e.g. "http://127.0.0.1:8089/twitter/" for stubs/backoffice/server.py),
 * read at each request; unset, it is {@link #DEFAULT_URL}.
 */
public class Twitter {
    public static final String URL_SETTING = "TWITTER_URL";
    public static final String DEFAULT_URL = "https://api.twitter.com/";

    private static Context context;

    public static void initialize(Context context) {
        Twitter.context = context.getApplicationContext();
    }

    /** The API's base URL, ending in "/"; throws IllegalStateException before initialize. */
    public static String baseUrl() {
        if (context == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String url = preferences.getString(URL_SETTING, DEFAULT_URL);
        return url.endsWith("/") ? url : url + "/";
    }
}
