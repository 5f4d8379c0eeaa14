package com.wellaza.thinpic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells the user of TweetActivity that there are no savings to tweet yet.
 */
public class NothingReducedDialog extends DialogFragment {

    private final TweetActivity tweetActivity;

    public NothingReducedDialog(TweetActivity tweetActivity) {
        this.tweetActivity = tweetActivity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(tweetActivity);
        builder.setTitle("Nothing reduced yet");
        builder.setMessage("No photo has been reduced yet. Reduce some photos first, then tweet your savings.");
        builder.setPositiveButton("OK", null);
        return builder.create();
    }
}
