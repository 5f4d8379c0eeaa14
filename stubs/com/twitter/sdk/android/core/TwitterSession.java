package com.twitter.sdk.android.core;

/** Stand-in for a signed-in user's session with the sign-in and posting service. */
public class TwitterSession {
}
