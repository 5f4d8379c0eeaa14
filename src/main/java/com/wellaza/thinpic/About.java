/*
 * Shows the about screen with its text in a font loaded from the app's assets, and reports a
 * screen view on resume plus an analytics session that starts in onStart and ends in onStop.
 */
package com.wellaza.thinpic;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

public class About extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Typeface  tf = Typeface.createFromAsset(this.getAssets(),"Cabin-Regular.ttf");
        ((TextView)findViewById(R.id.about_content)).setTypeface(tf);
    }
    @Override
	protected void onResume() {
		super.onResume();
		AnalyticsLogger.logEvent("ScreenViewed_Help");
	}
	@Override
	protected void onStart() {
	    super.onStart();
	    AnalyticsLogger.startSession(this);
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    AnalyticsLogger.endSession(this);
	}
}
