/*
 * Immutable description of one carousel crate, set once by the constructor and never changed
 * afterwards. The price is kept as display text rather than a number, and imageResource holds a
 * drawable resource id.
 */
package com.obbeno.pubg_crate_simulator.select_crate;

/**
 * One crate of the selection carousel: its id, its name, its price text and its image.
 */
public class Crate {

    private final int id;
    private final String name;
    private final String price;
    private final int imageResource;

    public Crate(int id, String name, String price, int imageResource) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.imageResource = imageResource;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public int getImageResource() {
        return imageResource;
    }
}
