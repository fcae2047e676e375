/*
 * Robolectric tests of the Aviator items screen. The RecyclerView must bind a header row and then
 * one row per item, matching the parallel name and rate arrays index by index. Back press must
 * show the fade view at once, but start the crate selection and finish only after Host.idle(1200).
 * Each test builds its own activity through setup().
 */
package com.obbeno.pubg_crate_simulator.items;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obbeno.pubg_crate_simulator.Host;
import com.obbeno.pubg_crate_simulator.R;
import com.obbeno.pubg_crate_simulator.select_crate.SelectCrateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A crate's items screen: its rows from the screen's arrays, and the way back to the crate selection. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp-port")
public class ItemsTest {

    @Before
    public void setUp() {
        Host.prepare();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsHeaderAndOneRowPerItemInArrayOrder() throws Exception {
        Activity activity = Robolectric.buildActivity(AviatorItems.class).setup().get();
        Host.idle(100);
        // Index 0 is the header row. Its leading newline, and the quotes and line break inside the
        // Skyrocket name, must match the bound text exactly.
        String[] names = {"\nAVIATOR ITEMS:", "Fringed Hotpants", "Leather \"Skyrocket\"\nJacket", "Violent Violet Jacket",
                "Desert Shemagh", "Pilot Pants", "Vintage Aviator Goggles", "Lazy Sunday Sweatpants", "Lightbringer Shirt",
                "Feathered Shirt", "Denim Shirt with Necktie", "Countryside Sneakers", "Snake Skin Sneakers",
                "Tactical Gloves", "Paddy Cap", "Suede Aviator Cap"};
        String[] rates = {"", "0.16%", "0.32%", "0.32%", "0.60%", "1.30%", "1.30%", "2.50%", "4.50%", "4.50%", "4.50%",
                "10.00%", "10.00%", "20.00%", "20.00%", "20.00%"};

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(names.length, list.getAdapter().getItemCount());
        // The count of laid-out children equals the item count only because RecyclerView makes
        // views just for rows that fit, and the 3000dp-high qualifier leaves room for all sixteen.
        assertEquals(names.length, list.getChildCount());
        for (int i = 0; i < names.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(names[i], text(row, R.id.itemName));
            assertEquals(rates[i], text(row, R.id.textDrop));
            // Only the header row, i == 0, leaves the rate label empty; every item row shows the
            // items_drop_rate string.
            assertEquals(i == 0 ? "" : activity.getString(R.string.items_drop_rate), text(row, R.id.textRate));
        }
    }

    @Test
    public void backFadesThenReturnsToCrateSelection() throws Exception {
        Activity activity = Robolectric.buildActivity(AviatorItems.class).setup().get();
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.background_view).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Host.idle(1200);
        // getNextStartedActivity removes the intent it returns, so the earlier null read does not
        // hide this one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectCrateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
