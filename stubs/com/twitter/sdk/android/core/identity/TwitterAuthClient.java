package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for the service's sign-in: it signs in at once, with no screen and no network, and
 * keeps the new session as the active one.
 */
public class TwitterAuthClient {

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        // Ignores the activity; the real client rejects a null one.
        TwitterSession session = new TwitterSession();
        Twitter.getSessionManager().setActiveSession(session);
        // Answers before authorize returns; the real client answers after its screen closes.
        callback.success(new Result<>(session));
    }

    /** Sign-in opens no screen, so no result is its own. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
