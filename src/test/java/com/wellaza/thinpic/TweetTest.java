/*
 * Drives TweetActivity through Robolectric and checks what it shows. clickTweet builds the
 * activity, presses the tweet button and drains the main looper. The tests then check which dialog
 * fragment appeared and the prompt text. For a confirmed tweet they also check the stub sign-in
 * session, the logged post and the crams quota. Preferences written before clickTweet decide
 * whether anything counts as reduced.
 */
package com.wellaza.thinpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.twitter.sdk.android.Twitter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Tweet for free crams: TweetActivity, its dialogs and the posting stand-in. */
public class TweetTest extends ThinPicTestBase {

    private TweetActivity tweet;

    private void clickTweet() {
        tweet = Robolectric.buildActivity(TweetActivity.class).setup().get();
        tweet.findViewById(R.id.button_tweet).performClick();
        // Runs whatever the click posted to the main looper, so the dialog and prompt are in place
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String prompt() {
        return ((TextView) tweet.findViewById(R.id.text_tweet)).getText().toString();
    }

    @Test
    public void withNothingReducedThereIsNothingToTweet() {
        clickTweet();
        assertNotNull(tweet.getSupportFragmentManager().findFragmentByTag("NothingReducedDialogFragment"));
        // With nothing reduced, one free tweet is still offered.
        assertTrue(prompt(), prompt().contains("Tweets left for free crams: 1."));
    }

    @Test
    public void aConfirmedTweetIsPostedAndEarnsCrams() {
        // Three images and 2.4 saved. The expected text reads "saved 2 MB", so the fraction is
        // dropped.
        app.getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE).edit()
                .putLong("numTotalImages", 3).putFloat("totalSavings", 2.4f).commit();
        clickTweet();
        assertNotNull(tweet.getSupportFragmentManager().findFragmentByTag("ConfirmTweetDialogFragment"));
        String text = "I just crammed 3 images and saved 2 MB with #Cramapp.";
        // startsWith is used because text may follow the checked sentence.
        assertTrue(tweet.tweetText, tweet.tweetText.startsWith(text));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button signs in through the stub, which sets the active session at once and
        // posts through a service that logs under "StatusesService".
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Twitter.getSessionManager().getActiveSession());
        assertTrue(ShadowLog.getLogsForTag("StatusesService").get(0).msg.contains(text));
        // Once the tweet is posted, 150 crams are granted and the one free tweet is used up.
        assertEquals(150, CramsQuota.getRemainingCrams(app));
        assertEquals(0, CramsQuota.getFreeCramsAvailable(app));
        assertEquals(app.getString(R.string.tweet_prompt_purchased), prompt());
    }

    @Test
    public void withUnlimitedUseThePurchasedPromptShows() {
        ReducePreferences.setUnlimitedResizes(true, app);
        clickTweet();
        assertEquals(app.getString(R.string.tweet_prompt_purchased), prompt());
    }

    @Test
    public void upGoesBackToReduceActivity() {
        tweet = Robolectric.buildActivity(TweetActivity.class).setup().get();
        shadowOf(tweet).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(tweet).getNextStartedActivity();
        assertEquals(ReduceActivity.class.getName(), up.getComponent().getClassName());
        // The flag is tested by mask, because other flags may be set as well.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
