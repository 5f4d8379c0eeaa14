package com.a.a.a.a;

import java.util.Set;

/** Stand-in for the billing helper's inventory: the products bought. */
public class g {

    private final Set<String> purchases;

    g(Set<String> purchases) {
        this.purchases = purchases;
    }

    public boolean hasPurchase(String sku) {
        return purchases.contains(sku);
    }
}
