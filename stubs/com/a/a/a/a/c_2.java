// Stand-in for the in-app billing library (not served by any registry; seen only as com.a.a.a.a.c_2
// with handler c_2.b_2): plain, it answers unpaid. Nothing is ever owned or bought, and no licence
// key is checked.
package com.a.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
    /** Billing unavailable. */
    private static final int BILLING_UNAVAILABLE = 3;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private b_2 handler;

    /** Billing callbacks. */
    public interface b_2 {
        /** Product purchased. */
        void a(String productId, h details);

        /** Billing error. */
        void a(int errorCode, Throwable error);

        /** Purchase history restored. */
        void v_();

        /** Billing initialised. */
        void w_();
    }

    public c_2(Context context, String licenseKey, b_2 handler) {
        this.handler = handler;
    }

    /** Initialise: the purchase history is restored (nothing owned), then billing is initialised. */
    public void c() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.v_();
                }
                if (handler != null) {
                    handler.w_();
                }
            }
        });
    }

    /** Release. */
    public void d() {
        handler = null;
    }

    /** Purchase: always answered with "billing unavailable". */
    public boolean a(Activity activity, String productId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.a(BILLING_UNAVAILABLE, null);
                }
            }
        });
        return false;
    }

    /** Load owned purchases: loaded, nothing owned. */
    public boolean g() {
        return true;
    }

    /** Owned product ids: none. */
    public List<String> f() {
        return new ArrayList<>();
    }

    /** Activity result: never a billing result. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
