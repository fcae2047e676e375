package com.obbeno.pubg_crate_simulator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part of starting the app. It launches the launcher activity that the manifest names,
 * lets it run, taps the views named in -Dtaps (ids, comma separated; "back" presses back; "id@ms" waits ms after the
 * tap, default 1500), follows the screens they start, and writes a PNG of each screen under target/.
 * Run by the README's start command, not by the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h846dp-port-xxhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        Host.prepare();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        activity = run(activity, 2000);
        int step = 0;
        snap(activity, step);
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            String[] parts = tap.split("@");
            if (parts[0].equals("back")) {
                activity.onBackPressed();
            } else {
                View view = activity.findViewById(activity.getResources().getIdentifier(parts[0], "id", context.getPackageName()));
                if (!view.performClick()) {
                    view.performLongClick();
                }
            }
            activity = run(activity, parts.length > 1 ? Long.parseLong(parts[1]) : 1500);
            snap(activity, ++step);
        }
    }

    /** Lets the app run for ms milliseconds of real and looper time; follows a screen that it starts. */
    private static Activity run(Activity activity, long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Host.idle(50);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    activity = Robolectric.buildActivity(screen, next).setup().get();
                } catch (ClassNotFoundException e) {
                    System.out.println("started outside the app: " + next);
                }
            }
        }
        return activity;
    }

    private static boolean ownedBy(Context context, Activity activity) {
        while (context instanceof ContextWrapper && context != activity) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    private static void snap(Activity activity, int step) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && ownedBy(dialog.getContext(), activity)) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File png = new File("target", "screen-" + step + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + step + " (" + activity.getClass().getSimpleName() + "): " + png.getAbsolutePath()
                + (ShadowToast.getLatestToast() != null ? "  last toast: " + ShadowToast.getTextOfLatestToast() : ""));
    }
}
