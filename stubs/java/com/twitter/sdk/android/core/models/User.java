package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * Stand-in for Twitter Kit, written from the app's calls: a tweet's author, as the REST API
 * v1.1 sends it.
 */
public class User {
    @SerializedName("name")
    public final String name;

    @SerializedName("screen_name")
    public final String screenName;

    public User(String name, String screenName) {
        this.name = name;
        this.screenName = screenName;
    }
}
