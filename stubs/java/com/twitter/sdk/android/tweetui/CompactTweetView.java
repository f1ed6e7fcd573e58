package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Stand-in for Twitter Kit, written from the app's calls: one tweet, drawn as a vertical
 * LinearLayout of a header row (author's name in bold; "@screen_name · date") and the text.
 * The style is accepted and not applied: the stand-in has one look.
 */
public class CompactTweetView extends LinearLayout {

    public CompactTweetView(Context context, Tweet tweet, int styleResId) {
        super(context);
        setOrientation(VERTICAL);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        TextView name = new TextView(context);
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        name.setText(tweet.user == null ? "" : tweet.user.name);
        TextView details = new TextView(context);
        details.setPadding(padding / 2, 0, 0, 0);
        String screenName = tweet.user == null ? "" : "@" + tweet.user.screenName + " · ";
        details.setText(screenName + formatDate(tweet.createdAt));
        header.addView(name);
        header.addView(details);
        addView(header);

        TextView text = new TextView(context);
        text.setText(tweet.text);
        addView(text);
    }

    /** "Wed Aug 27 13:08:45 +0000 2008" as "27 Aug 2008 14:08" in the device's time zone. */
    private static String formatDate(String createdAt) {
        if (createdAt == null) {
            return "";
        }
        try {
            return new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH).format(
                    new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).parse(createdAt));
        } catch (ParseException e) {
            return createdAt;
        }
    }
}
