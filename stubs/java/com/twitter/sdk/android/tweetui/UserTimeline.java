/*
 * Each next call reads the whole response body, parses it with Gson as a Tweet array and posts
 * success or failure to the main looper; unlike Twitter Kit, which signs its requests with OAuth
 * through TwitterCore, this request sends no authorization.
 */
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Stand-in for Twitter Kit, written from the app's calls: a user's tweets, newest first, from
 * GET {base}1.1/statuses/user_timeline.json?screen_name=..&count=..[&since_id=..], where base is
 * the "TWITTER_URL" setting ({@link Twitter#baseUrl()}). The request runs on its own thread; the
 * callback runs on the main thread.
 */
public class UserTimeline implements Timeline<Tweet> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String screenName;
    private final Integer maxItemsPerRequest;

    UserTimeline(String screenName, Integer maxItemsPerRequest) {
        this.screenName = screenName;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    @Override
    public void next(final Long sinceId, final Callback<TimelineResult<Tweet>> cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable answer;
                try {
                    final Tweet[] tweets = new Gson().fromJson(get(sinceId), Tweet[].class);
                    answer = new Runnable() {
                        @Override
                        public void run() {
                            cb.success(new Result<>(new TimelineResult<>(Arrays.asList(tweets))));
                        }
                    };
                } catch (final Exception e) {
                    answer = new Runnable() {
                        @Override
                        public void run() {
                            cb.failure(e instanceof TwitterException ? (TwitterException) e
                                    : new TwitterException(e.toString(), e));
                        }
                    };
                }
                MAIN.post(answer);
            }
        }).start();
    }

    private String get(Long sinceId) throws Exception {
        String url = Twitter.baseUrl() + "1.1/statuses/user_timeline.json?screen_name="
                + URLEncoder.encode(screenName == null ? "" : screenName, "UTF-8")
                + (maxItemsPerRequest == null ? "" : "&count=" + maxItemsPerRequest)
                + (sinceId == null ? "" : "&since_id=" + sinceId);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Unlike Twitter Kit, which reports a TwitterApiException carrying the API's error
                // codes, a non-200 status fails here as a plain TwitterException naming only the
                // code and URL.
                throw new TwitterException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    public static class Builder {
        private String screenName;
        private Integer maxItemsPerRequest;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(Integer maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, maxItemsPerRequest);
        }
    }
}
