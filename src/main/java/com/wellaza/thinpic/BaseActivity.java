package com.wellaza.thinpic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.a.a.a.a.d;
import com.a.a.a.a.e;
import com.a.a.a.a.g;

/**
 * In-app billing for the screens that sell unlimited crams: sets the billing helper up, reads the
 * inventory and runs the purchase flow, recording a bought product in ReducePreferences.
 */
public abstract class BaseActivity extends FragmentActivity implements d.b {

    private static final String UNLIMITED_RESIZE_SKU = "com.wellaza.thinpic.unlimitedresize";

    private d billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        billingHelper = new d();
        billingHelper.startSetup(new d.a() {
            @Override
            public void onSetupFinished(e result) {
                BaseActivity.this.onSetupFinished(result);
            }
        });
    }

    protected void onSetupFinished(e result) {
        if (result.isSuccess()) {
            onBillingReady();
        } else {
            onBillingUnavailable();
        }
    }

    protected void queryInventory() {
        billingHelper.queryInventory(new d.c() {
            @Override
            public void onInventoryReceived(e result, g inventory) {
                BaseActivity.this.onInventoryReceived(result, inventory);
            }
        });
    }

    protected void onInventoryReceived(e result, g inventory) {
        if (result.isSuccess() && inventory.hasPurchase(UNLIMITED_RESIZE_SKU)) {
            ReducePreferences.setUnlimitedResizes(true, getApplicationContext());
        }
    }

    protected void launchPurchase(String sku) {
        billingHelper.launchPurchaseFlow(sku, this);
    }

    @Override
    public void onPurchaseFinished(e result, String sku) {
        if (result.isSuccess() && UNLIMITED_RESIZE_SKU.equals(sku)) {
            ReducePreferences.setUnlimitedResizes(true, getApplicationContext());
        } else {
            Toast.makeText(getApplicationContext(), "Purchase not completed: " + result.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingHelper.dispose();
        onBillingCleanup();
    }

    protected abstract void onBillingReady();

    protected abstract void onBillingUnavailable();

    protected abstract void onBillingCleanup();
}
