package com.google.android.gms.analytics.a;

/** Stand-in for the analytics service's product of an eCommerce hit. */
public class a_2 {

    private String id;
    private String name;
    private double price;
    private int quantity;

    public a_2 a(String id) {
        this.id = id;
        return this;
    }

    public a_2 b(String name) {
        this.name = name;
        return this;
    }

    public a_2 a(double price) {
        this.price = price;
        return this;
    }

    public a_2 a(int quantity) {
        this.quantity = quantity;
        return this;
    }

    @Override
    public String toString() {
        return "id=" + id + " name=" + name + " price=" + price + " quantity=" + quantity;
    }
}
