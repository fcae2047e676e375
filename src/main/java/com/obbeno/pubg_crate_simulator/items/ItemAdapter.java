/*
 * Fills a RecyclerView with crate rows, one per CrateItem, inflating custom_row_items and setting
 * two text labels, a name and two images on each row. Index 0 is styled as a header: its name uses
 * the gt font and its label is blanked, while every other row gets the overpass font and the
 * drop-rate label string. Images go through ImageLoader with disk and memory caching turned off.
 * Recycling a row cancels both image loads and clears the loader's memory cache.
 */
package com.obbeno.pubg_crate_simulator.items;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obbeno.pubg_crate_simulator.ImageLoader;
import com.obbeno.pubg_crate_simulator.R;

import java.util.ArrayList;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

    private final Context context;
    /**
     * The list reference is kept, not copied, so getItemCount always reports the list's current
     * size.
     */
    private final ArrayList<CrateItem> items;

    public ItemAdapter(Context context, ArrayList<CrateItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        releaseRecycledImages(holder);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Reached from onViewRecycled. It runs the superclass hook first, then cancels the pending
     * loads into both image views and empties the loader's in-memory cache for the row's context.
     */
    public void releaseRecycledImages(ItemViewHolder holder) {
        super.onViewRecycled(holder);
        ImageLoader.with(holder.rowView.getContext()).clear(holder.itemImage);
        ImageLoader.with(holder.rowView.getContext()).clear(holder.borderImage);
        ImageLoader.get(holder.rowView.getContext()).clearMemory();
    }

    public void bindItem(ItemViewHolder holder, int position) {
        // Both typefaces are created from assets on every bind, before any text is set.
        Typeface overpass = Typeface.createFromAsset(context.getAssets(), "fonts/overpassb.ttf");
        Typeface gt = Typeface.createFromAsset(context.getAssets(), "fonts/gt.ttf");
        holder.dropText.setTypeface(overpass);
        holder.rateText.setTypeface(overpass);
        // Callers put the crate header entry at index 0, and its rate string is empty. It gets the
        // gt font and no label, so only real items show the drop-rate caption.
        if (position == 0) {
            holder.nameText.setTypeface(gt);
            holder.rateText.setText("");
        } else {
            holder.nameText.setTypeface(overpass);
            holder.rateText.setText(context.getString(R.string.items_drop_rate));
        }
        holder.nameText.setText(items.get(position).getName());
        // dropText shows the item's own rate string, for example "0.01%", while rateText carries
        // only the caption.
        holder.dropText.setText(items.get(position).getRate());

        // Requests a 0.5 thumbnail alongside the full image and bypasses both caches, so each bind
        // decodes the drawable afresh.
        ImageLoader
                .with(holder.rowView.getContext())
                .load(items.get(position).getImageResId())
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.itemImage);
        // The border drawable is the same for every row. It is requested at a 1x1 override size
        // with the same cache settings.
        ImageLoader
                .with(holder.rowView.getContext())
                .load(R.drawable.border_item_rectangle)
                .thumbnail(0.5f)
                .override(1, 1)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.borderImage);
    }

    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // lets the layout params resolve.
        return new ItemViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.custom_row_items, parent, false));
    }

    /**
     * Looks up the five child views once per inflated row, so binding never searches the layout
     * again.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView dropText;
        private final TextView rateText;
        private final ImageView itemImage;
        private final ImageView borderImage;
        private final View rowView;

        protected ItemViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            this.itemImage = rowView.findViewById(R.id.imageItem);
            this.borderImage = rowView.findViewById(R.id.imageBorder);
            this.nameText = rowView.findViewById(R.id.itemName);
            this.rateText = rowView.findViewById(R.id.textRate);
            this.dropText = rowView.findViewById(R.id.textDrop);
        }
    }
}
