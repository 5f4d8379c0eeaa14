package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the analytics service's hit builders. */
public class f {

    /** Builds a hit that carries a product and a product action. */
    public static class c {

        private final Map<String, String> hit = new HashMap<>();

        public c a(com.google.android.gms.analytics.a.a_2 product) {
            hit.put("product", product.toString());
            return this;
        }

        public c a(com.google.android.gms.analytics.a.b action) {
            hit.put("action", action.toString());
            return this;
        }

        /** The hit's fields. */
        public Map<String, String> a() {
            return hit;
        }
    }
}
