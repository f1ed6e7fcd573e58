package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

/**
 * Stand-in for Twitter Kit, written from the app's calls: a source of items, newest first.
 */
public interface Timeline<T> {
    /** Loads the items newer than sinceId (null: the newest page). */
    void next(Long sinceId, Callback<TimelineResult<T>> cb);
}
