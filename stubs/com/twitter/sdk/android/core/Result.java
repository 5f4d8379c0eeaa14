package com.twitter.sdk.android.core;

/** Stand-in for a successful answer of the sign-in and posting service. */
public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
