package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the analytics service's hit builders. */
public class HitBuilders {

    /** Builds a hit that carries a product and a product action. */
    public static class ScreenViewBuilder {

        private final Map<String, String> hit = new HashMap<>();

        public ScreenViewBuilder addProduct(Product product) {
            // A second product replaces the first here; the real builder keeps every product
            // added.
            hit.put("product", product.toString());
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            hit.put("action", action.toString());
            return this;
        }

        /** The hit's fields. */
        public Map<String, String> build() {
            return hit;
        }
    }
}
