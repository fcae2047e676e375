/*
 * Opens a list dialog naming the crates in a DiscreteScrollView and scrolls the view to the crate
 * the user taps. The number of names offered follows the scroll view's adapter, using the real
 * item count when that adapter is an InfiniteScrollAdapter. The tapped index is converted back
 * into that adapter's positions before scrolling.
 */
package com.obbeno.pubg_crate_simulator.select_crate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.ArrayAdapter;

import com.obbeno.pubg_crate_simulator.R;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter;

public class CrateSelectDialog {
    public static void show(DiscreteScrollView scrollView) {
        final RecyclerView.Adapter<?> adapter = scrollView.getAdapter();
        final AlertDialog.Builder builder = new AlertDialog.Builder(scrollView.getContext(), R.style.CustomDialog);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                scrollView.getContext(), android.R.layout.simple_list_item_1);

        // Entry i labels adapter item i, so this order has to match the order of the items the
        // adapter shows.
        final String[] crateNames = {"Fall 2018", "Aviator", "Biker", "Militia", "Fever", "Triumph", "Raider", "Equinox",
                "Survivor", "Wanderer", "Gamescom", "Desperado"};

        // Stays zero when the view has no adapter, which leaves the dialog list empty.
        int adapterItemCount = 0;
        if (adapter != null) {
            // An InfiniteScrollAdapter reports a very large count to give endless scrolling.
            // getRealItemCount gives the number of wrapped items, for example 12, so each crate is
            // listed once.
            adapterItemCount = adapter instanceof InfiniteScrollAdapter
                    ? ((InfiniteScrollAdapter) adapter).getRealItemCount()
                    : adapter.getItemCount();
        }

        for (int i = 0; i < adapterItemCount; i++) {
            arrayAdapter.add(crateNames[i]);
        }

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int position = which;
                // Map the picked index to a position of the wrapping infinite adapter
                position = adapter instanceof InfiniteScrollAdapter
                        ? ((InfiniteScrollAdapter) adapter).getClosestPosition(position)
                        : position;
                // The target is the copy of the picked item nearest the current position, and the
                // view scrolls to it smoothly rather than jumping.
                scrollView.smoothScrollToPosition(position);
            }
        });
        builder.show();
    }
}
