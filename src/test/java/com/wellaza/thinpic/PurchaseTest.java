/*
 * Tests the purchase screen reached from ReduceActivity's menu: the crams prompt, a failed
 * purchase and one tried before setup finishes. It also covers an owned product that unlocks
 * unlimited resizes, and how the storage permission changes the count shown. openFromMenu returns
 * a controller that has run no lifecycle step, so each test picks create or setup. The main looper
 * is idled after setup and after clicks so that work posted to the main thread runs before the
 * asserts.
 */
package com.wellaza.thinpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.a.a.a.a.d;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The purchase screen, on the billing and analytics stand-ins. */
public class PurchaseTest extends ThinPicTestBase {

    /**
     * Product id used to mark the purchase in aBoughtProductUnlocksAndIsLoggedOnce and to clear it
     * after every test.
     */
    private static final String SKU = "com.wellaza.thinpic.unlimitedresize";

    @After
    public void forgetPurchase() {
        d.setPurchased(SKU, false);
    }

    private ActivityController<PurchaseActivity> openFromMenu() {
        ReduceActivity reduce = Robolectric.buildActivity(ReduceActivity.class).setup().get();
        shadowOf(reduce).clickMenuItem(R.id.menu_purchase);
        // Builds PurchaseActivity from the intent the menu click started, so it gets the same
        // extras a real tap would pass.
        return Robolectric.buildActivity(PurchaseActivity.class, shadowOf(reduce).getNextStartedActivity());
    }

    private String prompt(PurchaseActivity purchase) {
        return ((TextView) purchase.findViewById(R.id.text_purchase_prompt)).getText().toString();
    }

    @Test
    public void anUnpaidPurchaseLeavesTheAppLimited() {
        PurchaseActivity purchase = openFromMenu().setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompt(purchase), prompt(purchase).startsWith("50 crams left."));
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.free_crams_text).getVisibility());

        purchase.findViewById(R.id.button_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchase not completed: Payment not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(ReducePreferences.hasUnlimitedResizes(app));
        assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());

        purchase.findViewById(R.id.button_get_free).performClick();
        assertEquals(TweetActivity.class.getName(), shadowOf(purchase).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void beforeBillingIsReadyPurchaseSaysNotAvailable() {
        // Only create() runs before the click, the state the test name calls billing not ready.
        // The click then adds a dialog fragment tagged PurchaseNotSetupDialogFragment.
        PurchaseActivity purchase = openFromMenu().create().get();
        purchase.findViewById(R.id.button_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(purchase.getSupportFragmentManager().findFragmentByTag("PurchaseNotSetupDialogFragment") != null);
    }

    @Test
    public void aBoughtProductUnlocksAndIsLoggedOnce() {
        d.setPurchased(SKU, true);
        ActivityController<PurchaseActivity> controller = openFromMenu().setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ReducePreferences.hasUnlimitedResizes(app));
        PurchaseActivity purchase = controller.pause().resume().get();
        assertEquals(app.getString(R.string.purchase_prompt_purchased), prompt(purchase));
        assertEquals(View.INVISIBLE, purchase.findViewById(R.id.button_purchase).getVisibility());
        assertEquals(View.INVISIBLE, purchase.findViewById(R.id.button_get_free).getVisibility());

        // A second screen with the same owned product must not log again, so the Tracker count
        // stays at 1 across both.
        Robolectric.buildActivity(PurchaseActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("Tracker").size());
    }

    @Test
    public void withoutStoragePermissionTheCountFollowsTheGrant() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PurchaseActivity> controller = openFromMenu().setup();
        PurchaseActivity purchase = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(purchase).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertTrue(prompt(purchase).startsWith("0 crams left."));

        // A denial closes the prompt and resumes the screen, which doesn't ask again
        purchase.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        controller.pause().resume();
        // assertSame on the same request object shows that resuming after the denial made no new
        // permission request.
        assertSame(request, shadowOf(purchase).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        purchase.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        controller.pause().resume();
        assertTrue(prompt(purchase).startsWith("50 crams left."));
    }
}
