/*
 * Stand-in for the Shareable library (com.robertsimoes.shareable): only what the app calls. Builds
 * an ACTION_SEND intent for one social app and starts it.
 */
package com.robertsimoes.shareable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * A message, an optional image and an optional url sent to the app of a social channel.
 */
public class Shareable {

    /** No particular app: the system lets the user choose. */
    public static final int SOCIAL_CHANNEL_ANY = 0;

    /** Twitter (com.twitter.android). */
    public static final int SOCIAL_CHANNEL_TWITTER = 2;

    private final Context context;
    private final String message;
    private final Uri image;
    private final String url;
    private final int socialChannel;

    private Shareable(Builder builder) {
        context = builder.context;
        message = builder.message;
        image = builder.image;
        url = builder.url;
        socialChannel = builder.socialChannel;
    }

    /**
     * Starts the send intent: message and url as EXTRA_TEXT, the image as EXTRA_STREAM (image/*,
     * readable by the receiver) or text/plain without one. Throws ActivityNotFoundException when
     * the channel's app is missing.
     */
    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        StringBuilder text = new StringBuilder();
        if (message != null) {
            text.append(message);
        }
        if (url != null) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(url);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, image);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        String appPackage = packageOf(socialChannel);
        if (appPackage != null) {
            intent.setPackage(appPackage);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static String packageOf(int channel) {
        switch (channel) {
            case SOCIAL_CHANNEL_ANY:
                return null;
            case SOCIAL_CHANNEL_TWITTER:
                return "com.twitter.android";
            default:
                throw new IllegalArgumentException("Unknown social channel " + channel);
        }
    }

    /**
     * Collects what to share; build() makes the Shareable.
     */
    public static class Builder {

        private final Context context;
        private String message;
        private Uri image;
        private String url;
        private int socialChannel = SOCIAL_CHANNEL_ANY;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder socialChannel(int socialChannel) {
            packageOf(socialChannel);
            this.socialChannel = socialChannel;
            return this;
        }

        public Shareable build() {
            return new Shareable(this);
        }
    }
}
