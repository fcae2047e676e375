// Stand-in for the screen transition library (not served by any registry): a fade between activities.
package com.screen.transition.anim;

import android.app.Activity;

public class ScreenTransition {
    public static void animate(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
