package com.twitter.sdk.android.tweetui;

import java.util.List;

/**
 * Stand-in for Twitter Kit, written from the app's calls: one page of a timeline.
 */
public class TimelineResult<T> {
    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
