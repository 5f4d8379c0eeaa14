package com.twitter.sdk.android.core;

/** Stand-in for a failed answer of the sign-in and posting service. */
public class TwitterException extends RuntimeException {
}
