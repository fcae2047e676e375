/*
 * Immutable holder for one row of a crate's list. The image is a drawable resource id, and the
 * rate is display text that is never parsed here.
 */
package com.obbeno.pubg_crate_simulator.items;

/**
 * One row of a crate's item list: the item's image, its name and its drop rate.
 */
public class CrateItem {

    private final int imageResId;
    private final String name;
    private final String rate;

    public CrateItem(int imageResId, String name, String rate) {
        this.imageResId = imageResId;
        this.name = name;
        this.rate = rate;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getName() {
        return name;
    }

    public String getRate() {
        return rate;
    }
}
