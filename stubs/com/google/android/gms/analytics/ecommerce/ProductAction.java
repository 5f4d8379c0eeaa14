/*
 * Keeps an action name and transaction fields only so that toString can print them into a hit.
 */
package com.google.android.gms.analytics.ecommerce;

/** Stand-in for the analytics service's product action (such as a purchase) of an eCommerce hit. */
public class ProductAction {

    private final String action;
    private String transactionId;
    private String affiliation;
    private double revenue;

    public ProductAction(String action) {
        this.action = action;
    }

    public ProductAction setTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        this.affiliation = affiliation;
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    @Override
    public String toString() {
        return action + " transaction=" + transactionId + " affiliation=" + affiliation + " revenue=" + revenue;
    }
}
