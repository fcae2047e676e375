/*
 * Supplies a fixed catalogue of twelve crates. Each crate is built from an id, a display name, an
 * empty string and a drawable resource for its image.
 */
package com.obbeno.pubg_crate_simulator.select_crate;

import com.obbeno.pubg_crate_simulator.R;

import java.util.Arrays;
import java.util.List;

public class CrateProvider {
    /**
     * Returns a new instance on each call. The provider holds no state, so any instance gives the
     * same crates.
     */
    public static CrateProvider create() {
        return new CrateProvider();
    }

    public List<Crate> getCrates() {
        // Arrays.asList returns a fixed-size list backed by a fresh array on each call. Entries
        // can be replaced, but adding or removing throws UnsupportedOperationException. Ids run
        // from 1 to 12 in list order, so id minus one equals the list index.
        return Arrays.asList(
                new Crate(1, "Fall 2018 Crate", "", R.drawable.fall2018_crate),
                new Crate(2, "Aviator Crate", "", R.drawable.aviator_crate),
                new Crate(3, "Biker Crate", "", R.drawable.biker_crate),
                new Crate(4, "Militia Crate", "", R.drawable.militia_crate),
                new Crate(5, "Fever Crate", "", R.drawable.fever_crate),
                new Crate(6, "Triumph Crate", "", R.drawable.triumph_crate),
                new Crate(7, "Raider Crate", "", R.drawable.raider_crate),
                new Crate(8, "Equinox Crate", "", R.drawable.equinox_crate),
                new Crate(9, "Survivor Crate", "", R.drawable.survivor_crate),
                new Crate(10, "Wanderer Crate", "", R.drawable.wanderer_crate),
                new Crate(11, "Gamescom Crate", "", R.drawable.gamescom_crate),
                new Crate(12, "Desperado Crate", "", R.drawable.desperado_crate)
        );
    }
}
