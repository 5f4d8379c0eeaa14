package com.twitter.sdk.android.core.models;

/** Stand-in for a posted tweet. */
public class Tweet {

    public final String text;

    public Tweet(String text) {
        this.text = text;
    }
}
