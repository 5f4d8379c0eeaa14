package com.google.android.gms.analytics.a;

/** Stand-in for the analytics service's product action (such as a purchase) of an eCommerce hit. */
public class b {

    private final String action;
    private String transactionId;
    private String affiliation;
    private double revenue;

    public b(String action) {
        this.action = action;
    }

    public b a(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    public b b(String affiliation) {
        this.affiliation = affiliation;
        return this;
    }

    public b a(double revenue) {
        this.revenue = revenue;
        return this;
    }

    @Override
    public String toString() {
        return action + " transaction=" + transactionId + " affiliation=" + affiliation + " revenue=" + revenue;
    }
}
