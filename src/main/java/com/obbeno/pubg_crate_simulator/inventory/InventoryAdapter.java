/*
 * Shows a list of InventoryItem rows, each with a name, a count text and an image, in a
 * RecyclerView, and deletes a row when its image is tapped while zeroing the stored counter tied
 * to that image. RecyclerView drives three paths: onCreateViewHolder goes to createHolder, which
 * reads stored counters into the int fields and inflates a row; onBindViewHolder goes to bindItem,
 * which fills the row and attaches the tap handler; onViewRecycled goes to recycleHolder, which
 * drops image work. A tap zeroes one field or clothing file, calls removeItem on the shared list,
 * then writes every group back to SharedPreferences on background tasks.
 */
package com.obbeno.pubg_crate_simulator.inventory;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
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
import java.util.Locale;

/**
 * Adapter for the inventory list. Tapping a row's image removes that row and sets the counter tied
 * to its drawable back to zero. Each counter lives in its own SharedPreferences file: "E<n>" with
 * key "e<n>", "T<n>" with key "t<n>", "R<n>" with key "r<n>". The weapon counter lives in
 * "WeaponCounter" with key "weaponCounter".
 * Clothing tiles reset their crate's file (see Clothes), and on Clothes the flag reset when the
 * list gets empty is "InventoryCounter" with key "inventoryCounter" instead.
 */
public class InventoryAdapter extends RecyclerView.Adapter {
    /**
     * Source of SharedPreferences, assets, strings and the inflater; whether it is a Clothes
     * instance decides which flag file bindItem resets when the list empties.
     */
    private final Context context;
    /**
     * Held by reference, not copied: removeItem deletes from this same list object, so the caller
     * that passed it sees each removal, and getItemCount reads its current size.
     */
    private final ArrayList<InventoryItem> items;
    //Counters
    private int weaponCounter = 0;
    /**
     * In-memory copies of the fourteen E files, field n mirroring file En with key en. They start
     * at 0, are filled by loadECounts on a background task, and a tap only ever sets one of them
     * to 0; saveECounts writes all fourteen back each time.
     */
    private int eGroup1Count;
    private int eGroup2Count;
    private int eGroup3Count;
    private int eGroup4Count;
    private int eGroup5Count;
    private int eGroup6Count;
    private int eGroup7Count;
    private int eGroup8Count;
    private int eGroup9Count;
    private int eGroup10Count;
    private int eGroup11Count;
    private int eGroup12Count;
    private int eGroup13Count;
    private int eGroup14Count;
    /**
     * Eighteen counters mirroring files T1 to T18 with keys t1 to t18, read by loadTCounts and
     * written back by saveTCounts; a tap on drawable tri n sets tGroup n Count to 0.
     */
    private int tGroup1Count;
    private int tGroup2Count;
    private int tGroup3Count;
    private int tGroup4Count;
    private int tGroup5Count;
    private int tGroup6Count;
    private int tGroup7Count;
    private int tGroup8Count;
    private int tGroup9Count;
    private int tGroup10Count;
    private int tGroup11Count;
    private int tGroup12Count;
    private int tGroup13Count;
    private int tGroup14Count;
    private int tGroup15Count;
    private int tGroup16Count;
    private int tGroup17Count;
    private int tGroup18Count;
    /**
     * Nineteen counters mirroring files R1 to R19 with keys r1 to r19; a tap on drawable ride n
     * zeroes rGroup n Count, and saveRCounts persists all nineteen.
     */
    private int rGroup1Count;
    private int rGroup2Count;
    private int rGroup3Count;
    private int rGroup4Count;
    private int rGroup5Count;
    private int rGroup6Count;
    private int rGroup7Count;
    private int rGroup8Count;
    private int rGroup9Count;
    private int rGroup10Count;
    private int rGroup11Count;
    private int rGroup12Count;
    private int rGroup13Count;
    private int rGroup14Count;
    private int rGroup15Count;
    private int rGroup16Count;
    private int rGroup17Count;
    private int rGroup18Count;
    private int rGroup19Count;

    /**
     * Stores both references and does nothing else; no counter is read until RecyclerView first
     * asks for a holder through createHolder, so every field stays 0 until then.
     */
    public InventoryAdapter(Context context, ArrayList<InventoryItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // Read from the shared list on each call, so after a tap the value is already one smaller
        // by the time removeItem sends its notifications.
        return items.size();
    }

    /**
     * Handle the creation of new rows in the {@link RecyclerView}
     * <p>
     * Note that this doesn't actually "bind" data to the views, it simply creates
     * a view holder which will later be bound to an {@link InventoryItem} in
     * {@link #onBindViewHolder(RecyclerView.ViewHolder, int)}
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder this adapter makes comes from here, so each holder RecyclerView later hands
        // back is an ItemHolder and the casts in onViewRecycled and onBindViewHolder hold.
        return createHolder(parent, viewType);
    }

    /**
     * Handle the recycling of an {@link InventoryItem} row
     * <p>
     * Unused resources are disposed here: image loading requests on the
     * {@link ImageView} of the row are cancelled
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((ItemHolder) holder);
    }

    /**
     * Handle the binding of data to view holders. This method takes
     * the requested {@link InventoryItem} and loads the data into the {@link ItemHolder}
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Passes the position RecyclerView supplies; bindItem uses it only to fill the row at bind
        // time.
        bindItem((ItemHolder) holder, position);
    }


    /**
     * Runs for each row RecyclerView takes off screen for reuse. The memory cache clear that
     * follows is not limited to this row: it empties the loader's whole memory cache on every
     * recycle.
     */
    public void recycleHolder(ItemHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any request still loading into this ImageView and releases the one shown, so a
        // load started for an earlier item cannot finish into the reused row.
        ImageLoader.with(holder.itemView.getContext()).clear(holder.itemImage);
        // Release the image cache held in memory
        ImageLoader.get(holder.itemView.getContext()).clearMemory();
    }

    /**
     * Fills one row and wires its tap handler. The position argument is only right at bind time:
     * once rows above are removed the same holder moves, so the handler looks its row up with
     * getAdapterPosition when tapped. Example: with five rows, removing row 1 moves the holder
     * bound at 3 to 2, and getAdapterPosition then reports 2 while the captured position still
     * says 3.
     */
    public void bindItem(ItemHolder holder, final int position) {
        // The font file is read from assets on each bind and set on both text views; the path must
        // match a file in the app's assets folder or createFromAsset throws.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/overpassb.ttf");
        holder.nameView.setTypeface(font);
        holder.countView.setTypeface(font);
        holder.nameView.setText(items.get(position).getName());
        holder.countView.setText(items.get(position).getCount());

        // Loads the item's drawable id into the image: a half-size thumbnail shows first, nothing
        // is kept in the disk or memory cache, and the image is decoded at 180 by 180 pixels
        // whatever the view size. Skipping both caches means each bind decodes the drawable again.
        ImageLoader.with(holder.itemView.getContext())
                .load(items.get(position).getImageId())
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .override(180, 180)
                .into(holder.itemImage);

        // Only the image takes taps; setOnClickListener replaces the listener from any earlier
        // bind of this holder, so a reused holder never keeps a handler for an old item.
        holder.itemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION while the holder's row is being removed
                // or its change is not yet laid out; returning here stops a quick second tap on a
                // row already on its way out from calling items.get with -1, which would throw.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // Remove the tapped item and reset the stored counter that belongs to its image
                int id = items.get(holder.getAdapterPosition()).getImageId();
                // Drawable resource ids are unique, so across the three switches at most one case
                // matches. One tap removes at most one item. An id found in none of the switches
                // and in no clothing crate below removes nothing, but the saves and the empty-list
                // check below still run.
                switch (id) {
                    // Each case removes the row first and then zeroes the field; the zero is only
                    // in memory until saveECounts runs below. removeItem reads the holder position
                    // itself, so the list must not have changed in between.
                    case R.drawable.ec1:
                        removeItem(holder);
                        eGroup1Count = 0;
                        break;
                    case R.drawable.ec2:
                        removeItem(holder);
                        eGroup2Count = 0;
                        break;
                    case R.drawable.ec3:
                        removeItem(holder);
                        eGroup3Count = 0;
                        break;
                    case R.drawable.ec4:
                        removeItem(holder);
                        eGroup4Count = 0;
                        break;
                    case R.drawable.ec5:
                        removeItem(holder);
                        eGroup5Count = 0;
                        break;
                    case R.drawable.ec6:
                        removeItem(holder);
                        eGroup6Count = 0;
                        break;
                    case R.drawable.ec7:
                        removeItem(holder);
                        eGroup7Count = 0;
                        break;
                    case R.drawable.ec8:
                        removeItem(holder);
                        eGroup8Count = 0;
                        break;
                    case R.drawable.ec9:
                        removeItem(holder);
                        eGroup9Count = 0;
                        break;
                    case R.drawable.ec10:
                        removeItem(holder);
                        eGroup10Count = 0;
                        break;
                    case R.drawable.ec11:
                        removeItem(holder);
                        eGroup11Count = 0;
                        break;
                    case R.drawable.ec12:
                        removeItem(holder);
                        eGroup12Count = 0;
                        break;
                    case R.drawable.ec13:
                        removeItem(holder);
                        eGroup13Count = 0;
                        break;
                    case R.drawable.ec14:
                        removeItem(holder);
                        eGroup14Count = 0;
                        break;
                }
                // Same pattern for tri drawables and the T counters; since id is unchanged, a case
                // here matches only when none matched in the switch above.
                switch (id) {
                    case R.drawable.tri1:
                        removeItem(holder);
                        tGroup1Count = 0;
                        break;
                    case R.drawable.tri2:
                        removeItem(holder);
                        tGroup2Count = 0;
                        break;
                    case R.drawable.tri3:
                        removeItem(holder);
                        tGroup3Count = 0;
                        break;
                    case R.drawable.tri4:
                        removeItem(holder);
                        tGroup4Count = 0;
                        break;
                    case R.drawable.tri5:
                        removeItem(holder);
                        tGroup5Count = 0;
                        break;
                    case R.drawable.tri6:
                        removeItem(holder);
                        tGroup6Count = 0;
                        break;
                    case R.drawable.tri7:
                        removeItem(holder);
                        tGroup7Count = 0;
                        break;
                    case R.drawable.tri8:
                        removeItem(holder);
                        tGroup8Count = 0;
                        break;
                    case R.drawable.tri9:
                        removeItem(holder);
                        tGroup9Count = 0;
                        break;
                    case R.drawable.tri10:
                        removeItem(holder);
                        tGroup10Count = 0;
                        break;
                    case R.drawable.tri11:
                        removeItem(holder);
                        tGroup11Count = 0;
                        break;
                    case R.drawable.tri12:
                        removeItem(holder);
                        tGroup12Count = 0;
                        break;
                    case R.drawable.tri13:
                        removeItem(holder);
                        tGroup13Count = 0;
                        break;
                    case R.drawable.tri14:
                        removeItem(holder);
                        tGroup14Count = 0;
                        break;
                    case R.drawable.tri15:
                        removeItem(holder);
                        tGroup15Count = 0;
                        break;
                    case R.drawable.tri16:
                        removeItem(holder);
                        tGroup16Count = 0;
                        break;
                    case R.drawable.tri17:
                        removeItem(holder);
                        tGroup17Count = 0;
                        break;
                    case R.drawable.tri18:
                        removeItem(holder);
                        tGroup18Count = 0;
                        break;
                }
                // Same pattern again for ride drawables and the R counters.
                switch (id) {
                    case R.drawable.ride1:
                        removeItem(holder);
                        rGroup1Count = 0;
                        break;
                    case R.drawable.ride2:
                        removeItem(holder);
                        rGroup2Count = 0;
                        break;
                    case R.drawable.ride3:
                        removeItem(holder);
                        rGroup3Count = 0;
                        break;
                    case R.drawable.ride4:
                        removeItem(holder);
                        rGroup4Count = 0;
                        break;
                    case R.drawable.ride5:
                        removeItem(holder);
                        rGroup5Count = 0;
                        break;
                    case R.drawable.ride6:
                        removeItem(holder);
                        rGroup6Count = 0;
                        break;
                    case R.drawable.ride7:
                        removeItem(holder);
                        rGroup7Count = 0;
                        break;
                    case R.drawable.ride8:
                        removeItem(holder);
                        rGroup8Count = 0;
                        break;
                    case R.drawable.ride9:
                        removeItem(holder);
                        rGroup9Count = 0;
                        break;
                    case R.drawable.ride10:
                        removeItem(holder);
                        rGroup10Count = 0;
                        break;
                    case R.drawable.ride11:
                        removeItem(holder);
                        rGroup11Count = 0;
                        break;
                    case R.drawable.ride12:
                        removeItem(holder);
                        rGroup12Count = 0;
                        break;
                    case R.drawable.ride13:
                        removeItem(holder);
                        rGroup13Count = 0;
                        break;
                    case R.drawable.ride14:
                        removeItem(holder);
                        rGroup14Count = 0;
                        break;
                    case R.drawable.ride15:
                        removeItem(holder);
                        rGroup15Count = 0;
                        break;
                    case R.drawable.ride16:
                        removeItem(holder);
                        rGroup16Count = 0;
                        break;
                    case R.drawable.ride17:
                        removeItem(holder);
                        rGroup17Count = 0;
                        break;
                    case R.drawable.ride18:
                        removeItem(holder);
                        rGroup18Count = 0;
                        break;
                    case R.drawable.ride19:
                        removeItem(holder);
                        rGroup19Count = 0;
                        break;
                }
                // Clothing ids are in none of the switches: drawable n of a clothing crate is
                // counted in file "<L>n" with key "<l>n" (see Clothes), which is reset here.
                for (int crate = 0; crate < Clothes.CRATE_FILES.length; crate++) {
                    // n runs from 1 so it is both the 1-based drawable number and the file suffix,
                    // while the array is read at n - 1. Example: a match at CRATE_DRAWABLES[c][2]
                    // gives n = 3, the file CRATE_FILES[c] followed by 3, and as key that whole
                    // name in lowercase.
                    for (int n = 1; n <= Clothes.CRATE_DRAWABLES[crate].length; n++) {
                        if (Clothes.CRATE_DRAWABLES[crate][n - 1] == id) {
                            removeItem(holder);
                            String file = Clothes.CRATE_FILES[crate] + n;
                            // Clothing counts have no field in this adapter, so 0 is written
                            // straight to the file. Locale.US keeps toLowerCase from applying a
                            // device locale's special rules, such as the dotted and dotless i of
                            // Turkish. apply updates the in-memory preferences at once and writes
                            // to disk later.
                            context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(file.toLowerCase(Locale.US), 0).apply();
                        }
                    }
                }
                // All three groups are written back on every tap, whether or not a case matched,
                // using whatever the fields hold. AsyncTask.execute(Runnable) hands work to the
                // default serial executor, so these saves run one after another in the order
                // queued and after the loads that createHolder queued earlier.
                saveECounts();
                saveRCounts();
                saveTCounts();
                // The weapon counter is reset only once the last item is gone. It is written to
                // the same file and key that createHolder and loadECounts read. On Clothes the
                // clothing flag (InventoryCounter / inventoryCounter) is reset instead.
                if (items.size() == 0) {
                    weaponCounter = 0;
                    SharedPreferences prefs = context.getSharedPreferences(context instanceof Clothes ? "InventoryCounter" : "WeaponCounter", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    // The value written is always 0, since weaponCounter was set just above.
                    edit.putInt(context instanceof Clothes ? "inventoryCounter" : "weaponCounter", weaponCounter);
                    edit.apply();
                }
            }
        });
    }

    /**
     * Called once per new row view, not once per adapter, so the stored counters are reread each
     * time RecyclerView needs another holder. The weapon counter is read synchronously so it is
     * current at once; the three group loads are only queued and fill the fields later on a worker
     * thread.
     */
    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        SharedPreferences prefs = context.getSharedPreferences("WeaponCounter", Context.MODE_PRIVATE);
        weaponCounter = prefs.getInt("weaponCounter", 0);
        loadECounts();
        loadRCounts();
        loadTCounts();
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params while leaving attachment to RecyclerView, which needs a view that is not yet
        // attached.
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.custom_row_inventory, parent, false));
    }

    /**
     * Puts the delete_item string into the name view first, so the outgoing row shows that text
     * instead of the item name as it leaves the list.
     */
    private void removeItem(ItemHolder holder) {
        holder.nameView.setText(context.getString(R.string.delete_item));
        // The list must change before the notify calls so the counts the RecyclerView sees agree
        // with getItemCount.
        // The position is read once: after notifyItemRemoved the holder reports NO_POSITION.
        int position = holder.getAdapterPosition();
        items.remove(position);
        notifyItemRemoved(position);
        // Marks rows from the removed position on as changed so they rebind with their new
        // positions and items.
        notifyItemRangeChanged(position, items.size());
    }

    /**
     * Queues one background task that reads all fourteen E files and the weapon counter into the
     * fields. getInt returns the default 0 when a file or key does not exist yet, so a fresh
     * install starts every count at 0. The fields hold the stored values only once the task has
     * run, not when this method returns.
     */
    private void loadECounts() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences("E1", Context.MODE_PRIVATE);
                eGroup1Count = prefs.getInt("e1", 0);

                prefs = context.getSharedPreferences("E2", Context.MODE_PRIVATE);
                eGroup2Count = prefs.getInt("e2", 0);

                prefs = context.getSharedPreferences("E3", Context.MODE_PRIVATE);
                eGroup3Count = prefs.getInt("e3", 0);

                prefs = context.getSharedPreferences("E4", Context.MODE_PRIVATE);
                eGroup4Count = prefs.getInt("e4", 0);

                prefs = context.getSharedPreferences("E5", Context.MODE_PRIVATE);
                eGroup5Count = prefs.getInt("e5", 0);

                prefs = context.getSharedPreferences("E6", Context.MODE_PRIVATE);
                eGroup6Count = prefs.getInt("e6", 0);

                prefs = context.getSharedPreferences("E7", Context.MODE_PRIVATE);
                eGroup7Count = prefs.getInt("e7", 0);

                prefs = context.getSharedPreferences("E8", Context.MODE_PRIVATE);
                eGroup8Count = prefs.getInt("e8", 0);

                prefs = context.getSharedPreferences("E9", Context.MODE_PRIVATE);
                eGroup9Count = prefs.getInt("e9", 0);

                prefs = context.getSharedPreferences("E10", Context.MODE_PRIVATE);
                eGroup10Count = prefs.getInt("e10", 0);

                prefs = context.getSharedPreferences("E11", Context.MODE_PRIVATE);
                eGroup11Count = prefs.getInt("e11", 0);

                prefs = context.getSharedPreferences("E12", Context.MODE_PRIVATE);
                eGroup12Count = prefs.getInt("e12", 0);

                prefs = context.getSharedPreferences("E13", Context.MODE_PRIVATE);
                eGroup13Count = prefs.getInt("e13", 0);

                prefs = context.getSharedPreferences("E14", Context.MODE_PRIVATE);
                eGroup14Count = prefs.getInt("e14", 0);

                // The weapon counter is read again here, from the same file and key as the
                // synchronous read in createHolder.
                prefs = context.getSharedPreferences("WeaponCounter", Context.MODE_PRIVATE);
                weaponCounter = prefs.getInt("weaponCounter", 0);
            }
        });
    }

    /**
     * Writes the current value of each of the fourteen fields into its own file. It is called
     * after every tap, so untouched counters are rewritten with the values last loaded.
     */
    private void saveECounts() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences("E1", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("e1", eGroup1Count);
                // apply commits to the in-memory preferences right away and writes the file in the
                // background, so a later read through getSharedPreferences already sees the new
                // value.
                edit.apply();

                prefs = context.getSharedPreferences("E2", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("e2", eGroup2Count);
                edit.apply();

                prefs = context.getSharedPreferences("E3", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("e3", eGroup3Count);
                edit.apply();

                prefs = context.getSharedPreferences("E4", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("e4", eGroup4Count);
                edit.apply();

                prefs = context.getSharedPreferences("E5", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("e5", eGroup5Count);
                edit.apply();

                prefs = context.getSharedPreferences("E6", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("e6", eGroup6Count);
                edit.apply();

                prefs = context.getSharedPreferences("E7", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("e7", eGroup7Count);
                edit.apply();

                prefs = context.getSharedPreferences("E8", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("e8", eGroup8Count);
                edit.apply();

                prefs = context.getSharedPreferences("E9", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("e9", eGroup9Count);
                edit.apply();

                prefs = context.getSharedPreferences("E10", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("e10", eGroup10Count);
                edit.apply();

                prefs = context.getSharedPreferences("E11", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("e11", eGroup11Count);
                edit.apply();

                prefs = context.getSharedPreferences("E12", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("e12", eGroup12Count);
                edit.apply();

                prefs = context.getSharedPreferences("E13", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("e13", eGroup13Count);
                edit.apply();

                prefs = context.getSharedPreferences("E14", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("e14", eGroup14Count);
                edit.apply();
            }
        });
    }

    /**
     * Background read of T1 to T18 into the eighteen fields, default 0 for a missing file or key;
     * createHolder queues it after loadRCounts, and the serial executor keeps that order.
     */
    private void loadTCounts() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Each getSharedPreferences call loads its file from disk on first use, and that
                // read happens here on the worker thread rather than on the thread that created
                // the holder.
                SharedPreferences prefs = context.getSharedPreferences("T1", Context.MODE_PRIVATE);
                tGroup1Count = prefs.getInt("t1", 0);
                prefs = context.getSharedPreferences("T2", Context.MODE_PRIVATE);
                tGroup2Count = prefs.getInt("t2", 0);
                prefs = context.getSharedPreferences("T3", Context.MODE_PRIVATE);
                tGroup3Count = prefs.getInt("t3", 0);
                prefs = context.getSharedPreferences("T4", Context.MODE_PRIVATE);
                tGroup4Count = prefs.getInt("t4", 0);
                prefs = context.getSharedPreferences("T5", Context.MODE_PRIVATE);
                tGroup5Count = prefs.getInt("t5", 0);
                prefs = context.getSharedPreferences("T6", Context.MODE_PRIVATE);
                tGroup6Count = prefs.getInt("t6", 0);
                prefs = context.getSharedPreferences("T7", Context.MODE_PRIVATE);
                tGroup7Count = prefs.getInt("t7", 0);
                prefs = context.getSharedPreferences("T8", Context.MODE_PRIVATE);
                tGroup8Count = prefs.getInt("t8", 0);
                prefs = context.getSharedPreferences("T9", Context.MODE_PRIVATE);
                tGroup9Count = prefs.getInt("t9", 0);
                prefs = context.getSharedPreferences("T10", Context.MODE_PRIVATE);
                tGroup10Count = prefs.getInt("t10", 0);
                prefs = context.getSharedPreferences("T11", Context.MODE_PRIVATE);
                tGroup11Count = prefs.getInt("t11", 0);
                prefs = context.getSharedPreferences("T12", Context.MODE_PRIVATE);
                tGroup12Count = prefs.getInt("t12", 0);
                prefs = context.getSharedPreferences("T13", Context.MODE_PRIVATE);
                tGroup13Count = prefs.getInt("t13", 0);
                prefs = context.getSharedPreferences("T14", Context.MODE_PRIVATE);
                tGroup14Count = prefs.getInt("t14", 0);
                prefs = context.getSharedPreferences("T15", Context.MODE_PRIVATE);
                tGroup15Count = prefs.getInt("t15", 0);
                prefs = context.getSharedPreferences("T16", Context.MODE_PRIVATE);
                tGroup16Count = prefs.getInt("t16", 0);
                prefs = context.getSharedPreferences("T17", Context.MODE_PRIVATE);
                tGroup17Count = prefs.getInt("t17", 0);
                prefs = context.getSharedPreferences("T18", Context.MODE_PRIVATE);
                tGroup18Count = prefs.getInt("t18", 0);
            }
        });
    }

    /**
     * Writes all eighteen T fields to their files, one editor each; the tap handler queues it
     * last, after saveRCounts.
     */
    private void saveTCounts() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences("T1", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("t1", tGroup1Count);
                edit.apply();
                prefs = context.getSharedPreferences("T2", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t2", tGroup2Count);
                edit.apply();
                prefs = context.getSharedPreferences("T3", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t3", tGroup3Count);
                edit.apply();
                prefs = context.getSharedPreferences("T4", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t4", tGroup4Count);
                edit.apply();
                prefs = context.getSharedPreferences("T5", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t5", tGroup5Count);
                edit.apply();
                prefs = context.getSharedPreferences("T6", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t6", tGroup6Count);
                edit.apply();
                prefs = context.getSharedPreferences("T7", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t7", tGroup7Count);
                edit.apply();
                prefs = context.getSharedPreferences("T8", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t8", tGroup8Count);
                edit.apply();
                prefs = context.getSharedPreferences("T9", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t9", tGroup9Count);
                edit.apply();
                prefs = context.getSharedPreferences("T10", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t10", tGroup10Count);
                edit.apply();
                prefs = context.getSharedPreferences("T11", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t11", tGroup11Count);
                edit.apply();
                prefs = context.getSharedPreferences("T12", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t12", tGroup12Count);
                edit.apply();
                prefs = context.getSharedPreferences("T13", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t13", tGroup13Count);
                edit.apply();
                prefs = context.getSharedPreferences("T14", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t14", tGroup14Count);
                edit.apply();
                prefs = context.getSharedPreferences("T15", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t15", tGroup15Count);
                edit.apply();
                prefs = context.getSharedPreferences("T16", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t16", tGroup16Count);
                edit.apply();
                prefs = context.getSharedPreferences("T17", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t17", tGroup17Count);
                edit.apply();
                prefs = context.getSharedPreferences("T18", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("t18", tGroup18Count);
                edit.apply();
            }
        });
    }

    /**
     * Background read of R1 to R19 into the nineteen fields with default 0; queued second in
     * createHolder, between the E and T loads.
     */
    private void loadRCounts() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences("R1", Context.MODE_PRIVATE);
                rGroup1Count = prefs.getInt("r1", 0);
                prefs = context.getSharedPreferences("R2", Context.MODE_PRIVATE);
                rGroup2Count = prefs.getInt("r2", 0);
                prefs = context.getSharedPreferences("R3", Context.MODE_PRIVATE);
                rGroup3Count = prefs.getInt("r3", 0);
                prefs = context.getSharedPreferences("R4", Context.MODE_PRIVATE);
                rGroup4Count = prefs.getInt("r4", 0);
                prefs = context.getSharedPreferences("R5", Context.MODE_PRIVATE);
                rGroup5Count = prefs.getInt("r5", 0);
                prefs = context.getSharedPreferences("R6", Context.MODE_PRIVATE);
                rGroup6Count = prefs.getInt("r6", 0);
                prefs = context.getSharedPreferences("R7", Context.MODE_PRIVATE);
                rGroup7Count = prefs.getInt("r7", 0);
                prefs = context.getSharedPreferences("R8", Context.MODE_PRIVATE);
                rGroup8Count = prefs.getInt("r8", 0);
                prefs = context.getSharedPreferences("R9", Context.MODE_PRIVATE);
                rGroup9Count = prefs.getInt("r9", 0);
                prefs = context.getSharedPreferences("R10", Context.MODE_PRIVATE);
                rGroup10Count = prefs.getInt("r10", 0);
                prefs = context.getSharedPreferences("R11", Context.MODE_PRIVATE);
                rGroup11Count = prefs.getInt("r11", 0);
                prefs = context.getSharedPreferences("R12", Context.MODE_PRIVATE);
                rGroup12Count = prefs.getInt("r12", 0);
                prefs = context.getSharedPreferences("R13", Context.MODE_PRIVATE);
                rGroup13Count = prefs.getInt("r13", 0);
                prefs = context.getSharedPreferences("R14", Context.MODE_PRIVATE);
                rGroup14Count = prefs.getInt("r14", 0);
                prefs = context.getSharedPreferences("R15", Context.MODE_PRIVATE);
                rGroup15Count = prefs.getInt("r15", 0);
                prefs = context.getSharedPreferences("R16", Context.MODE_PRIVATE);
                rGroup16Count = prefs.getInt("r16", 0);
                prefs = context.getSharedPreferences("R17", Context.MODE_PRIVATE);
                rGroup17Count = prefs.getInt("r17", 0);
                prefs = context.getSharedPreferences("R18", Context.MODE_PRIVATE);
                rGroup18Count = prefs.getInt("r18", 0);
                prefs = context.getSharedPreferences("R19", Context.MODE_PRIVATE);
                rGroup19Count = prefs.getInt("r19", 0);
            }
        });
    }

    /**
     * Writes all nineteen R fields back, one file and key per counter; queued after saveECounts
     * and before saveTCounts.
     */
    private void saveRCounts() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Each counter needs its own editor because every counter lives in a separate
                // file, and an editor only writes to the preferences file it came from.
                SharedPreferences prefs = context.getSharedPreferences("R1", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("r1", rGroup1Count);
                edit.apply();
                prefs = context.getSharedPreferences("R2", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r2", rGroup2Count);
                edit.apply();
                prefs = context.getSharedPreferences("R3", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r3", rGroup3Count);
                edit.apply();
                prefs = context.getSharedPreferences("R4", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r4", rGroup4Count);
                edit.apply();
                prefs = context.getSharedPreferences("R5", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r5", rGroup5Count);
                edit.apply();
                prefs = context.getSharedPreferences("R6", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r6", rGroup6Count);
                edit.apply();
                prefs = context.getSharedPreferences("R7", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r7", rGroup7Count);
                edit.apply();
                prefs = context.getSharedPreferences("R8", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r8", rGroup8Count);
                edit.apply();
                prefs = context.getSharedPreferences("R9", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r9", rGroup9Count);
                edit.apply();
                prefs = context.getSharedPreferences("R10", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r10", rGroup10Count);
                edit.apply();
                prefs = context.getSharedPreferences("R11", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r11", rGroup11Count);
                edit.apply();
                prefs = context.getSharedPreferences("R12", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r12", rGroup12Count);
                edit.apply();
                prefs = context.getSharedPreferences("R13", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r13", rGroup13Count);
                edit.apply();
                prefs = context.getSharedPreferences("R14", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r14", rGroup14Count);
                edit.apply();
                prefs = context.getSharedPreferences("R15", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r15", rGroup15Count);
                edit.apply();
                prefs = context.getSharedPreferences("R16", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r16", rGroup16Count);
                edit.apply();
                prefs = context.getSharedPreferences("R17", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r17", rGroup17Count);
                edit.apply();
                prefs = context.getSharedPreferences("R18", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r18", rGroup18Count);
                edit.apply();
                prefs = context.getSharedPreferences("R19", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putInt("r19", rGroup19Count);
                edit.apply();
            }
        });
    }

    /**
     * Caches the row's image and two text views once at creation, so bindItem and the tap handler
     * reach them without searching the view tree again. Being an inner class, each instance is
     * tied to the adapter that created it.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {

        /**
         * Hides the inherited itemView field with the same row view; holder.itemView in the
         * adapter resolves to this field.
         */
        private final View itemView;
        private final ImageView itemImage;
        private final TextView nameView;
        private final TextView countView;

        /**
         * The three ids must exist in custom_row_inventory; findViewById returns null for a
         * missing id, and bindItem then fails on its first use of that view.
         */
        protected ItemHolder(View itemView) {
            // RecyclerView.ViewHolder rejects a null view with an IllegalArgumentException, so the
            // inflated row must reach this call.
            super(itemView);
            this.itemView = itemView;
            itemImage = itemView.findViewById(R.id.imageItem);
            nameView = itemView.findViewById(R.id.itemName);
            countView = itemView.findViewById(R.id.textCount);
        }
    }
}
