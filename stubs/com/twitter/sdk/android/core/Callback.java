package com.twitter.sdk.android.core;

/** Stand-in for the sign-in and posting service's answer to a call. */
public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
