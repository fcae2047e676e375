/*
 * Shows each crate of a list as one RecyclerView item, drawing the crate's image and a shared
 * border drawable into two ImageViews. The holder looks up both views once, when the item layout
 * is inflated. Binding then loads images into them by position, and recycling clears them again.
 * Every image request skips both the disk and memory caches, so images are decoded anew on each
 * bind.
 */
package com.obbeno.pubg_crate_simulator.select_crate;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obbeno.pubg_crate_simulator.ImageLoader;
import com.obbeno.pubg_crate_simulator.R;

import java.util.List;

public class CrateAdapter extends RecyclerView.Adapter<CrateAdapter.CrateViewHolder> {
    /**
     * Held as given, not copied. The item count and every bind read it directly, so changes to the
     * list show only after the adapter is notified.
     */
    private final List<Crate> crates;

    public CrateAdapter(List<Crate> crates) {
        this.crates = crates;
    }

    @Override
    public int getItemCount() {
        return crates.size();
    }
    @Override
    public CrateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View crateView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_crate_items, parent, false);
        return new CrateViewHolder(crateView);
    }

    // Releases the images held by a holder and frees the image memory cache
    @Override
    public void onViewRecycled(CrateViewHolder holder) {
        super.onViewRecycled(holder);
        ImageLoader.with(holder.itemView.getContext()).clear(holder.crateImage);
        ImageLoader.with(holder.itemView.getContext()).clear(holder.crateBorder);
        ImageLoader.get(holder.itemView.getContext()).clearMemory();
    }

    @Override
    public void onBindViewHolder(CrateViewHolder holder, int position) {
        final Crate crate = this.crates.get(position);

        // thumbnail(0.5f) first shows a half-size load of the same resource while the full one
        // decodes.
        ImageLoader.with(holder.itemView.getContext())
                .load(crate.getImageResource())
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.crateImage);

        ImageLoader.with(holder.itemView.getContext())
                .load(R.drawable.border_crate_rectangle)
                .thumbnail(0.5f)
                .override(1, 1)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.crateBorder);
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter. The two view
     * lookups run once per inflated view, not on every bind.
     */
    public class CrateViewHolder extends RecyclerView.ViewHolder {
        private final ImageView crateImage;
        private final ImageView crateBorder;

        protected CrateViewHolder(View v) {
            super(v);
            crateImage = v.findViewById(R.id.crate_image);
            crateBorder = v.findViewById(R.id.crate_border);
        }
    }
}
