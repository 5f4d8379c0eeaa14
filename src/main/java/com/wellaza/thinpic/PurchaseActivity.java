/*
 * Screen that sells unlimited reduce operations through in-app billing and shows how many
 * reductions remain. Billing callbacks overridden from BaseActivity drive the sale: once billing
 * is ready the inventory is queried, and when the inventory shows the unlimited purchase, the sale
 * is sent once to Google Analytics ecommerce. The two buttons start either the purchase flow or
 * the tweet screen that offers free reductions. Each onResume logs a screen view, asks for storage
 * permission on Android 6.0 and later at most once per instance, reads the remaining count when
 * permission is held, and redraws the prompt for the bought or unbought state.
 */
package com.wellaza.thinpic;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.a.a.g;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

public class PurchaseActivity extends BaseActivity implements View.OnClickListener, com.a.a.a.a.d.b {

	/**
	 * Taken from the runtime class, so a subclass would log under its own name.
	 */
	private final String tag = getClass().getSimpleName();
	private final String errorMsgKey = "errorMsg";
	private Typeface typeface;
	/**
	 * Stays false until onBillingReady; startPurchaseFlow checks it to choose between launching
	 * the purchase and showing the not-available dialog.
	 */
	private boolean billingReady = false;
	/**
	 * Matches the storage permission answer in onRequestPermissionsResult; being a final int with
	 * a constant initializer lets it serve as a case label there.
	 */
	private final int permissionRequestCode = 1;
	// Set once the storage permission was asked for, so that closing the prompt, which resumes
	// this screen, doesn't bring it back
	private boolean permissionRequested = false;
	/**
	 * Stays 0 until CramsQuota is read with storage permission held, so without the permission the
	 * prompt shows 0.
	 */
	private int remainingCrams = 0;

	// Log the purchase transaction to Google Analytics eCommerce
	private void logPurchaseTransaction() {
		// The stored flag makes this a one-time send: it is set true right after the first send,
		// so later inventory results only log an error.
		if(ReducePreferences.isPurchaseLogged( getApplicationContext() ) == false) {
			// The current time in milliseconds, as a string, becomes the transaction id, so each
			// send gets a distinct id.
			String timeStamp = String.valueOf( System.currentTimeMillis() );

			Tracker tracker = ((ThinPicApplication) this.getApplication()).getTracker();

			// Quantity 1 at price 1.99 matches the revenue of 1.99 set on the transaction below.
			Product product = new Product()
					.setId("0002-android")
					.setName("UnlimitedReduceOperations")
					.setPrice(1.99)
					.setQuantity(1);

			ProductAction transaction = new ProductAction("purchase")
					.setTransactionId(timeStamp)
					.setTransactionAffiliation("In-app Store")
					.setTransactionRevenue(1.99);

			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
					.addProduct(product)
					.setProductAction(transaction);

			// Send transaction.
			tracker.setScreenName( "transaction" );
			tracker.send( builder.build() );
			ReducePreferences.setPurchaseLogged( true, getApplicationContext() );
			Log.i( tag, "Logging Transaction to Google Analytics eCommerce: " + timeStamp );
		}
		else {
			// The purchase has already been logged, so don't log it again.
			Log.e( tag, "Attempting to log multiple purchases to Google Analytics eCommerce." );
		}
	}

	@Override
	protected void onSetupFinished( com.a.a.a.a.e result ) {
		super.onSetupFinished( result );
	}

	@Override
	protected void onInventoryReceived( com.a.a.a.a.e result, g inventory ) {
		super.onInventoryReceived( result, inventory );

		// Every inventory result leads here: only a bought product is logged, and the once-only
		// guard in logPurchaseTransaction is what stops duplicate logging.
		if( ReducePreferences.hasUnlimitedResizes( getApplicationContext() ) ) {
			logPurchaseTransaction();
		}
	}

	@Override
	protected void onBillingReady() {
		billingReady = true;
		// Inventory is queried only here, once billing is ready, and onInventoryReceived handles
		// the result.
		queryInventory();
	}

	@Override
	protected void onBillingUnavailable() {
		Toast.makeText( getApplicationContext(),
				"Sorry In App Billing isn't available on your device", Toast.LENGTH_LONG ).show();
	}

	@Override
	protected void onBillingCleanup() {

	}

	public void startPurchaseFlow() {
		// A tap before billing is ready, or when it never becomes ready, shows
		// PurchaseNotAvailableDialog instead of launching; the string passed is the product id
		// being sold.
		if( billingReady ) {
			launchPurchase( "com.wellaza.thinpic.unlimitedresize" );
		}
		else {
			PurchaseNotAvailableDialog dialog = new PurchaseNotAvailableDialog();
			dialog.show( getSupportFragmentManager(), "PurchaseNotSetupDialogFragment" );
		}
	}

	@Override
	public void onClick( View v ) {
		// Only the two buttons given this listener in onCreate reach here, and any other id is
		// ignored.
		switch( v.getId() ) {
			case R.id.button_get_free: {
				startActivity( new Intent( this, TweetActivity.class ) );
				break;
			}
			case R.id.button_purchase: {
				this.startPurchaseFlow();
				break;
			}
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_purchase );

		// Loaded once and reused for the buttons and texts here and in onResume.
		typeface = Typeface.createFromAsset( this.getAssets(), "CabinCondensed-Regular.ttf" );

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			this.getActionBar().setDisplayHomeAsUpEnabled( true );

		Button purchaseButton = (Button) findViewById( R.id.button_purchase );
		purchaseButton.setTypeface( typeface );
		purchaseButton.setOnClickListener( this );

		Button fiveFreeButton = (Button) findViewById( R.id.button_get_free );
		TextView freeCramsText = (TextView) findViewById( R.id.free_crams_text );
		// When no free reductions are left or unlimited is already bought, the free button and its
		// text are removed from the layout and never get the listener, so they can't reach
		// onClick.
		if( (CramsQuota.getFreeCramsAvailable( getApplicationContext() ) == 0) ||
				ReducePreferences.hasUnlimitedResizes( getApplicationContext() ) ) {
			fiveFreeButton.setVisibility( View.GONE );
			freeCramsText.setVisibility( View.GONE );
		}
		else {
			fiveFreeButton.setTypeface( typeface );
			fiveFreeButton.setOnClickListener( this );

			freeCramsText.setTypeface( typeface );
			// Only the first string is wrapped in a font tag so fromHtml colours it, and the
			// second is appended uncoloured.
			freeCramsText.setText( Html.fromHtml( "<font color=\"#f37940\">" + getString( R.string.free_crams_available1 ) + "</font" ) );
			freeCramsText.append( getString( R.string.free_crams_available2 ) );
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch( item.getItemId() ) {
			case android.R.id.home: {
				finish();
				return true;
			}

			default:
				return super.onOptionsItemSelected( item );
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode,
			String[] permissions, int[] grantResults ) {
		switch( requestCode ) {
			case permissionRequestCode: {
				// If request is cancelled, the result arrays are empty.
				if( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					// On a grant the remaining count is read; on a denial or a cancelled prompt it
					// keeps its previous value.
					remainingCrams = CramsQuota.getRemainingCrams( this );
				}
				else {
					Log.w( tag, "Permission not granted to access external storage" );
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		AnalyticsLogger.logEvent( "ScreenViewed_Purchase" );

		Bundle extras = getIntent().getExtras();
		if( extras != null ) {
			extras.getBoolean( "start_purchase" );
		}

		// Below API 23 permissions are granted at install, so the check is treated as granted
		// there.
		int permissionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? ContextCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				: PackageManager.PERMISSION_GRANTED;
		Log.d( tag, "permissionCheck = " + permissionCheck );
		// Not granted and already asked once: nothing is read and remainingCrams keeps its last
		// value.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (!permissionRequested) {
				permissionRequested = true;
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		}
		else {
			remainingCrams = CramsQuota.getRemainingCrams( this );
		}

		TextView purchasePrompt = (TextView) findViewById( R.id.text_purchase_prompt );
		purchasePrompt.setTypeface( typeface );

		// Bought: the prompt says so, and both buttons and the free text are disabled and made
		// invisible, keeping their space in the layout, unlike the GONE used in onCreate.
		if( ReducePreferences.hasUnlimitedResizes( getApplicationContext() ) ) {
			purchasePrompt.setText( getString( R.string.purchase_prompt_purchased ) );

			Button purchaseButton = (Button) findViewById( R.id.button_purchase );
			purchaseButton.setEnabled( false );
			purchaseButton.setVisibility( View.INVISIBLE );

			Button fiveFreeButton = (Button) findViewById( R.id.button_get_free );
			fiveFreeButton.setEnabled( false );
			fiveFreeButton.setVisibility( View.INVISIBLE );

			TextView freeCramsText = (TextView) findViewById( R.id.free_crams_text );
			freeCramsText.setVisibility( View.INVISIBLE );
		}
		else {
			// Not bought: the remaining count, such as 3, is shown coloured, followed by
			// purchase_prompt_3 and then purchase_prompt.
			purchasePrompt.setText( Html.fromHtml( "<font color=\"#f37940\">" +
					remainingCrams + "</font" ) );
			purchasePrompt.append( getString( R.string.purchase_prompt_3 ) +
					getString( R.string.purchase_prompt ) );
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The session opened here is closed in onStop, so it covers the time the screen is
		// visible.
		AnalyticsLogger.startSession( this );
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stop the analytics tracking
		AnalyticsLogger.endSession( this );
	}

	/**
	 * Static, so the fragment manager can recreate it without holding the activity; its only
	 * button, OK, closes the dialog.
	 */
	public static class PurchaseNotAvailableDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog( Bundle savedInstanceState ) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
			builder.setMessage( "In-App Purchase is not currently available on this device." );
			builder.setTitle( "Purchase Not Available" );
			builder.setPositiveButton( "OK", null );

			// Create the AlertDialog object and return it
			return builder.create();
		}
	}
}
