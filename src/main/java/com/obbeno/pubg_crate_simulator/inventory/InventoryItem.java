/*
 * Immutable holder for one inventory tile. Clothes builds one for each owned item and passes the
 * list to InventoryAdapter; the count is kept as ready-made label text rather than a number.
 */
package com.obbeno.pubg_crate_simulator.inventory;

/**
 * One tile of the inventory grid: the item's image, its name and its count label (e.g. "x3").
 */
public class InventoryItem {

    private final int imageId;
    private final String name;
    private final String count;

    public InventoryItem(int imageId, String name, String count) {
        this.imageId = imageId;
        this.name = name;
        this.count = count;
    }

    public int getImageId() {
        return imageId;
    }

    public String getName() {
        return name;
    }

    public String getCount() {
        return count;
    }
}
