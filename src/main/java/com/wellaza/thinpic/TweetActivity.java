package com.wellaza.thinpic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;

/**
 * Activity containing UI for sending a tweet of savings achieved.
 * 
 */
public class TweetActivity extends FragmentActivity implements View.OnClickListener {
	final String simpleName = getClass().getSimpleName();
	String tweetText = null;
	TwitterSession twitterSession = null;
	private TwitterAuthClient authClient = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tweet);

		// Enable Up navigation if supported
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar()
					.setDisplayHomeAsUpEnabled(
							true);

		// Set button to cabin font
		Typeface font = Typeface.createFromAsset(getAssets(),
				"Cabin-Regular.ttf");
		Button button = (Button) findViewById(R.id.button_tweet);
		button.setTypeface(font);
		button.setOnClickListener(this);
	}

	/**
	 * Capture analytics input for starting activity
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsLogger.startSession(this);
	}

	/**
	 * On resume, ensure bottom text is correct and build tweet text
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsLogger.logEvent("ScreenViewed_Tweet");
		// Set bottom text to cabin font
		Typeface font = Typeface.createFromAsset(getAssets(),
				"Cabin-Regular.ttf");
		// The font is set on every resume, and updatePromptText then rewrites the text, so the
		// prompt and credit count stay current when returning to the screen.
		TextView textView = (TextView) findViewById(R.id.text_tweet);
		textView.setTypeface(font);

		// Set text depending on if credits are available
		updatePromptText();

		// Set default tweet text
		tweetText = buildTweetText();
	}

	/**
	 * Capture analytics input for stopping activity
	 */
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsLogger.endSession(this);
	}

	/**
	 * Handle results from options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, ReduceActivity.class);
			// CLEAR_TOP returns to an existing ReduceActivity in the back stack and removes the
			// activities above it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Method to handle results from activities delegated to other apps.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// authClient is only created in login when no session exists, so results reach it only
		// after an authorization was started from this activity.
		if (authClient != null) {
			authClient.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Capture button click and execute button-specific logic.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_tweet:
			// The confirm dialog is offered only once at least one image has been reduced;
			// otherwise the user sees a dialog saying nothing was reduced.
			if (hasImages()) {
				new ConfirmTweetDialog(this).show(getSupportFragmentManager(), "ConfirmTweetDialogFragment");
			} else {
				new NothingReducedDialog(this).show(getSupportFragmentManager(), "NothingReducedDialogFragment");
			}
			break;
		}
	}

	/**
	 * Update the prompt text to include current number of available credits if
	 * user is on limited usage plan
	 */
	final void updatePromptText() {
		TextView textView = (TextView) findViewById(R.id.text_tweet);
		// Zero share credits falls back to the purchased prompt, so the credit count is only shown
		// while at least one share credit remains.
		if (ReducePreferences.hasUnlimitedResizes(getApplicationContext())
				|| CramsQuota.getFreeCramsAvailable(getApplicationContext()) == 0) {
			textView.setText(getString(R.string.tweet_prompt_purchased));
		} else {
			// Each number is appended as its own Html fragment so it takes the orange font color,
			// while the surrounding string resources stay unstyled.
			int numberOfCredits = CramsQuota.getFreeCramsAvailable(getApplicationContext());
			String color = "<font color=\"#f37940\">";
			String endColor = "</font";
			textView.setText(getString(R.string.tweet_prompt_get_free_1));
			textView.append(Html.fromHtml(color + "100" + endColor));
			textView.append(getString(R.string.tweet_prompt_get_free_2));
			textView.append(Html.fromHtml(color + "50" + endColor));
			textView.append(getString(R.string.tweet_prompt_get_free_3));
			textView.append(Html.fromHtml(color + numberOfCredits + endColor));
			textView.append(getString(R.string.tweet_prompt_get_free_4));

		}
	}

	/**
	 * Check if images have been reduced
	 * 
	 * @return True if at least one image reduced
	 */
	private boolean hasImages() {
		// Reads the stats file that holds the reduced-image count; a missing key counts as zero
		// images.
		SharedPreferences reduceActivityStats = getSharedPreferences(
				"ReduceActivity", Context.MODE_PRIVATE);
		// Retrieve number of images reduced
		long numImages = reduceActivityStats.getLong("numTotalImages", 0);

		return numImages != 0;
	}
	
	/**
	 * Build the tweet text
	 */
	private String buildTweetText() {
		long totalImages = 0;
		float totalSavings = 0;
		String tweetSummaryText = getString(R.string.summary_text_2_MB);
		String imageTitle = getString(R.string.tweet_summary_text_1_singular);
		SharedPreferences reduceActivityStats = getSharedPreferences(
				"ReduceActivity", Context.MODE_PRIVATE);
		// Retrieve number of images reduced
		totalImages = reduceActivityStats.getLong("numTotalImages", 0);
		// Retrieve total savings
		totalSavings = reduceActivityStats.getFloat("totalSavings", 0);
		// Only a count above one takes the plural wording; zero uses the singular title.
		if (totalImages > 1)
			imageTitle = getString(R.string.tweet_summary_text_1_plural);
		// totalSavings is counted in MB, so 1024 or more is shown in GB after dividing; e.g. 2048
		// becomes 2 with the GB suffix.
		if (totalSavings >= 1024) {
			totalSavings /= 1024;
			tweetSummaryText = getString(R.string.summary_text_2_GB);
		}

		// Format total savings
		String formattedTotal;
		// Below 0.01 the "%.0f" format would print 0, so the whole figure is replaced by a fixed
		// "< 10 kb" string and the MB/GB suffix is dropped.
		if (totalSavings < .01) {
			tweetSummaryText = "< 10 kb";
			formattedTotal = tweetSummaryText;
		} else {
			// "%.0f" rounds to a whole number, so 1.5 MB prints as "2" before the suffix; below
			// 0.5, where that would print 0, two decimals are shown, e.g. "0.30".
			formattedTotal = String.format((totalSavings < .5) ? "%.2f" : "%.0f", totalSavings)
					+ tweetSummaryText;
		}
		return ("I just crammed " + totalImages + imageTitle + " and saved "
				+ formattedTotal + " with #Cramapp. Try free today: " + "http://app.example/get #android #ios #mobile");
	}

	/**
	 * If not logged in, start the login process. If already logged in, send the
	 * tweet
	 */
	final void login() {
		// An existing active session is reused, so the login flow runs only when there is none.
		twitterSession = Twitter.getSessionManager().getActiveSession();
		if (twitterSession == null) {

			authClient = new TwitterAuthClient();
			authClient.authorize(this,
					new Callback<TwitterSession>() {

						@Override
						public void success(Result<TwitterSession> result) {
							twitterSession = result.data;
							// The tweet goes out straight after a successful login, using the
							// session returned by the callback.
							sendTweet();
						}

						@Override
						public void failure(TwitterException exception) {
							Log.e(simpleName, "Twitter Login Failure: "
									+ exception);
							Toast.makeText(getApplicationContext(),
									"Unable to login to Twitter",
									Toast.LENGTH_SHORT).show();
						}
					});
		} else {
			sendTweet();
		}
	}

	/**
	 * Send tweet and handle result.
	 */
	final void sendTweet() {
		// Track attempt to send tweet
		int creditsRemaining = CramsQuota.getFreeCramsAvailable(getApplicationContext());
		// Records whether the attempt was made with share credits still available, read before a
		// success can spend one.
		AnalyticsLogger.logTweetAttempt(creditsRemaining > 0);
		
		// tweetText is built in onResume, so it reflects the stats stored when the screen was last
		// resumed.
		StatusesService statusesService = Twitter.getApiClient(twitterSession)
				.getStatusesService();
		statusesService.update(
				tweetText, null, null, null,
				null, null, null, null,
				new Callback<Tweet>() {

					@Override
					public void success(Result<Tweet> result) {

						// Record successful tweet
						AnalyticsLogger.logEvent("Action_TweetSentSuccess");

						// Notify user
						Toast.makeText(getApplicationContext(), "Tweet sent",
								Toast.LENGTH_SHORT).show();

						// Get share benefit if user has plan which allows it
						if (CramsQuota.getFreeCramsAvailable(getApplicationContext()) > 0) {
							CramsQuota.addCrams(getApplicationContext(), 100);
							CramsQuota.useFreeCrams(getApplicationContext(), 1);
						}

						// Update prompt text
						updatePromptText();
					}

					@Override
					public void failure(
							TwitterException exception) {
						Log.e(simpleName, "Failure sending Tweet: " + exception);
						Toast.makeText(getApplicationContext(),
								"Tweet could not be sent", Toast.LENGTH_SHORT)
								.show();
					}
				});
	}
}
