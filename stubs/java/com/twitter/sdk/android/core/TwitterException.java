package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit, written from the app's calls: why a request failed.
 */
public class TwitterException extends RuntimeException {
    public TwitterException(String detailMessage) {
        super(detailMessage);
    }

    public TwitterException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
