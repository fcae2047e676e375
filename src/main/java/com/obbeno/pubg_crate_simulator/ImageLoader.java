/*
 * Passes Glide's static entry points through unchanged, giving callers a RequestManager tied to a
 * Context, Activity or FragmentActivity, or the Glide singleton itself.
 */
package com.obbeno.pubg_crate_simulator;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The app's entry point to Glide's image requests.
 */
public final class ImageLoader {

    /**
     * The class holds only static methods and is never instantiated.
     */
    private ImageLoader() {
    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }

    public static RequestManager with(Activity activity) {
        return Glide.with(activity);
    }

    public static RequestManager with(FragmentActivity activity) {
        return Glide.with(activity);
    }

    public static Glide get(Context context) {
        return Glide.get(context);
    }
}
