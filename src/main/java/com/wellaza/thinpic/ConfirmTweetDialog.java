package com.wellaza.thinpic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the tweet that TweetActivity built; confirming signs in and sends it.
 */
public class ConfirmTweetDialog extends DialogFragment {

    private final TweetActivity tweetActivity;

    public ConfirmTweetDialog(TweetActivity tweetActivity) {
        this.tweetActivity = tweetActivity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(tweetActivity);
        builder.setTitle("Tweet your savings");
        builder.setMessage(tweetActivity.tweetText);
        builder.setPositiveButton("Tweet", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tweetActivity.login();
            }
        });
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }
}
