package com.twitter.sdk.android.core.services;

import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;

/** Stand-in for the posting service: a tweet is written to the log instead of the network. */
public class StatusesService {

    public void update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude,
            Double longitude, String placeId, Boolean displayCoordinates, Boolean trimUser, Callback<Tweet> callback) {
        // Other arguments are ignored, and the callback runs before update returns; the real
        // service answers later.
        Log.i("StatusesService", "Tweet: " + status);
        callback.success(new Result<>(new Tweet(status)));
    }
}
