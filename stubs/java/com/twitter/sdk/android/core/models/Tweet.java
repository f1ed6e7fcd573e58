package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * Stand-in for Twitter Kit, written from the app's calls: a tweet, as the REST API v1.1 sends it
 * (created_at like "Wed Aug 27 13:08:45 +0000 2008").
 */
public class Tweet {
    @SerializedName("id")
    public final long id;

    @SerializedName("created_at")
    public final String createdAt;

    @SerializedName("text")
    public final String text;

    @SerializedName("user")
    public final User user;

    public Tweet(long id, String createdAt, String text, User user) {
        this.id = id;
        this.createdAt = createdAt;
        this.text = text;
        this.user = user;
    }
}
