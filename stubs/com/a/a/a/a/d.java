package com.a.a.a.a;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing helper. It answers unpaid: set-up succeeds, the inventory
 * holds no purchase, and a purchase flow ends unpaid. The store answers later, so each answer is
 * posted to the main thread. Only a test's own call to setPurchased marks a product bought.
 */
public class d {

    /** Set-up finished listener. */
    public interface a {
        void onSetupFinished(e result);
    }

    /** Purchase finished listener. */
    public interface b {
        void onPurchaseFinished(e result, String sku);
    }

    /** Inventory listener. */
    public interface c {
        void onInventoryReceived(e result, g inventory);
    }

    private static final Set<String> purchased = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** For tests only: what the store holds as bought after a payment. */
    public static void setPurchased(String sku, boolean bought) {
        if (bought) {
            purchased.add(sku);
        } else {
            purchased.remove(sku);
        }
    }

    public void startSetup(final a listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new e(true, "Setup successful"));
            }
        });
    }

    public void queryInventory(final c listener) {
        final g inventory = new g(new HashSet<>(purchased));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryReceived(new e(true, "Inventory refreshed"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(final String sku, final b listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new e(false, "Payment not completed"), sku);
            }
        });
    }

    /** The stand-in starts no store screen, so no result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
    }
}
