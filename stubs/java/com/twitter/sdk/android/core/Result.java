package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit, written from the app's calls: a successful answer.
 */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
