/*
 * Drives the app end to end inside Robolectric. Host.prepare wires up the music service, then the
 * launcher activity is built and run, and each entry of the taps property is applied to the
 * current screen. After each step, run advances time and swaps in any activity that was started,
 * and snap saves the picture. The static shown controller is the shared state: run replaces it
 * whenever a new screen starts, so start must always take its activity back from run's result.
 */
package com.obbeno.pubg_crate_simulator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part of starting the app. It launches the launcher activity that the manifest names,
 * lets it run, taps the views named in -Dtaps (ids, comma separated, also a shown dialog's such as button1 = OK;
 * "hold:id" keeps the finger down until the next step; "text=..." types into the first text field; "back" presses
 * back; "...@ms" lets ms pass after the step, default 1500), follows the screens they start, and writes a PNG of each
 * screen under target/.
 * Run by the README's start command, not by the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h846dp-port-xxhdpi")
public class Launch {
    /**
     * Controller of the screen currently on top; run pauses, stops and destroys screens through
     * it.
     */
    private static ActivityController<? extends Activity> shown;

    @Test
    public void start() throws Exception {
        Host.prepare();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher class is loaded by name and checked to be an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        shown = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = shown.get();
        // The first screen gets 2000 ms before its picture, step 0.
        activity = run(activity, 2000);
        int step = 0;
        snap(activity, step);
        MotionEvent held = null;
        // An empty property splits to a single empty string, which is skipped just like a trailing
        // comma.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            // For example, "button1@3000" gives the name "button1" and a 3000 ms wait.
            String[] parts = tap.split("@");
            if (held != null) {
                // A held finger is lifted at the start of the next step, before that step acts,
                // reusing its down time so the down and up form one gesture.
                activity.dispatchTouchEvent(MotionEvent.obtain(held.getDownTime(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, held.getX(), held.getY(), 0));
                held = null;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog whose context unwraps to this activity counts, so a stale
            // dialog from an earlier screen is ignored.
            View window = dialog != null && dialog.isShowing() && ownedBy(dialog.getContext(), activity) ? dialog.getWindow().getDecorView() : null;
            if (parts[0].equals("back")) {
                activity.onBackPressed();
            } else if (parts[0].startsWith("text=")) {
                // The dialog is searched first, otherwise the activity, and find returns the first
                // EditText in depth-first order.
                EditText field = (EditText) find(window != null ? window : activity.getWindow().getDecorView(), EditText.class);
                field.setText(parts[0].substring(5));
            } else {
                String name = parts[0].replace("hold:", "");
                // getIdentifier returns 0 for an unknown name, so the lookup falls back to the
                // framework's ids; that is how "button1" can reach a dialog's button.
                int id = activity.getResources().getIdentifier(name, "id", context.getPackageName());
                if (id == 0) {
                    id = activity.getResources().getIdentifier(name, "id", "android");
                }
                // A view in the dialog is preferred over one with the same id in the activity.
                View view = window != null ? window.findViewById(id) : null;
                if (view == null) {
                    view = activity.findViewById(id);
                }
                if (view == null) {
                    throw new IllegalArgumentException("no view " + name + " on " + activity.getClass().getSimpleName());
                }
                // Touch events sent to the activity reach only its own window, so a view in a
                // dialog window is clicked directly instead.
                if (view.getRootView() != activity.getWindow().getDecorView()) {
                    view.performClick();
                } else {
                    int[] at = new int[2];
                    view.getLocationInWindow(at);
                    float x = at[0] + view.getWidth() / 2f;
                    // The touch lands at the view's centre in window coordinates: a view at (100,
                    // 200) that is 300 by 100 px is touched at (250, 250).
                    float y = at[1] + view.getHeight() / 2f;
                    long down = SystemClock.uptimeMillis();
                    held = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
                    activity.dispatchTouchEvent(held);
                    if (!parts[0].startsWith("hold:")) {
                        // The up event comes 50 ms after the down in event time, so it reads as a
                        // short tap.
                        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
                        held = null;
                    }
                }
            }
            // A wait that is not a number makes parseLong throw and ends the run.
            activity = run(activity, parts.length > 1 ? Long.parseLong(parts[1]) : 1500);
            snap(activity, ++step);
        }
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        // Children are searched in order, recursing depth-first, and the first match is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the app run for ms milliseconds of real and looper time; follows a screen that it starts. */
    private static Activity run(Activity activity, long ms) throws InterruptedException {
        // At most one started activity is taken in each 50 ms step, and getNextStartedActivity
        // removes it from the queue.
        for (long t = 0; t < ms; t += 50) {
            Host.idle(50);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    // As Android does: the screen that is left is paused, the new one shown, then the old one stopped.
                    ActivityController<? extends Activity> left = shown.pause();
                    shown = Robolectric.buildActivity(screen, next).setup();
                    activity = shown.get();
                    left.stop();
                    // Only a screen that finished is destroyed; a screen left without finishing
                    // stays stopped beneath the new one, as on a device.
                    if (left.get().isFinishing()) {
                        left.destroy();
                    }
                } catch (ClassNotFoundException e) {
                    // An intent naming a class that is not in the app is logged and otherwise
                    // ignored, and the current screen stays.
                    System.out.println("started outside the app: " + next);
                }
            }
        }
        return activity;
    }

    private static boolean ownedBy(Context context, Activity activity) {
        // Dialog contexts are often wrappers around the activity, so the chain of base contexts is
        // followed until the activity is found or a non-wrapper ends it.
        while (context instanceof ContextWrapper && context != activity) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    private static void snap(Activity activity, int step) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is the size of the activity's decor view, so each picture covers the whole
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && ownedBy(dialog.getContext(), activity)) {
            View window = dialog.getWindow().getDecorView();
            // The dialog is drawn centred over the screen: with a decor 1233 px wide and a dialog
            // 1000 px wide, it shifts right by 116.5 px.
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // Files go under target relative to the working directory, and each run overwrites the
        // pictures from the last one.
        File png = new File("target", "screen-" + step + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The toast shown is the latest of the whole run, so it may come from an earlier step.
        System.out.println("screen " + step + " (" + activity.getClass().getSimpleName() + "): " + png.getAbsolutePath()
                + (ShadowToast.getLatestToast() != null ? "  last toast: " + ShadowToast.getTextOfLatestToast() : ""));
    }
}
