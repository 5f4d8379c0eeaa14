/*
 * Keeps a product's fields only so that toString can print them into a hit.
 */
package com.google.android.gms.analytics.ecommerce;

/** Stand-in for the analytics service's product of an eCommerce hit. */
public class Product {

    private String id;
    private String name;
    private double price;
    private int quantity;

    public Product setId(String id) {
        this.id = id;
        return this;
    }

    public Product setName(String name) {
        this.name = name;
        return this;
    }

    public Product setPrice(double price) {
        this.price = price;
        return this;
    }

    public Product setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    @Override
    public String toString() {
        return "id=" + id + " name=" + name + " price=" + price + " quantity=" + quantity;
    }
}
