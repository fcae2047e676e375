// Stand-in for the Spotlight tutorial library (not served by any registry): a full-screen dimmed
// overlay with a hole at the current target and its title and description; a touch goes to the next
// target and after the last removes the overlay.
package com.takusemba.spotlight;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.takusemba.spotlight.target.SimpleTarget;

/**
 * start() adds an Overlay over the whole window, fades it in with the set duration and
 * interpolator, calls onStarted and shows the first target. The overlay paints everything except a
 * circle around the current target. It puts the texts at the bottom when the target is in the top
 * half of the screen, and at the top otherwise. With no targets, onEnded follows at once and the
 * overlay is removed.
 */
public class Spotlight {
    private final Activity activity;
    private int overlayColor = 0xCC000000;
    private long duration;
    private TimeInterpolator interpolator;
    private SimpleTarget[] targets = new SimpleTarget[0];
    private boolean closeOnTouchOutside;
    private OnSpotlightStateChangedListener listener;

    private Spotlight(Activity activity) {
        this.activity = activity;
    }

    public static Spotlight with(Activity activity) {
        return new Spotlight(activity);
    }

    public Spotlight setOverlayColor(int colorRes) {
        overlayColor = ContextCompat.getColor(activity, colorRes);
        return this;
    }

    /** Fade duration in ms. */
    public Spotlight setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public Spotlight setAnimation(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public Spotlight setTargets(SimpleTarget... targets) {
        this.targets = targets;
        return this;
    }

    public Spotlight setClosedOnTouchedOutside(boolean closeOnTouchOutside) {
        this.closeOnTouchOutside = closeOnTouchOutside;
        return this;
    }

    public Spotlight setOnSpotlightStateListener(OnSpotlightStateChangedListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final Overlay overlay = new Overlay(activity);
        decor.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator).start();
        if (listener != null) {
            listener.onStarted();
        }
        overlay.show(0);
        if (targets.length == 0) {
            finish(decor, overlay);
        }
    }

    private void finish(ViewGroup decor, View overlay) {
        decor.removeView(overlay);
        if (listener != null) {
            listener.onEnded();
        }
    }

    private class Overlay extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextView title;
        private final TextView description;
        private final LinearLayout texts;
        private int index;

        Overlay(Context context) {
            super(context);
            setWillNotDraw(false);
            paint.setColor(overlayColor);
            texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(48, 48, 48, 48);
            title = new TextView(context);
            title.setTextColor(Color.WHITE);
            title.setTextSize(22);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            description = new TextView(context);
            description.setTextColor(Color.WHITE);
            description.setTextSize(16);
            texts.addView(title);
            texts.addView(description);
            addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        void show(int index) {
            this.index = index;
            if (index >= targets.length) {
                return;
            }
            SimpleTarget target = targets[index];
            title.setText(target.title);
            description.setText(target.description);
            LayoutParams lp = (LayoutParams) texts.getLayoutParams();
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            lp.gravity = target.y < screenHeight / 2f ? Gravity.BOTTOM : Gravity.TOP;
            texts.setLayoutParams(lp);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Path path = new Path();
            path.setFillType(Path.FillType.INVERSE_WINDING);
            if (index < targets.length) {
                SimpleTarget target = targets[index];
                path.addCircle(target.x, target.y, target.radius, Path.Direction.CW);
            }
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only an ACTION_UP while closeOnTouchOutside is set moves to the next target; every
            // touch is consumed either way.
            if (closeOnTouchOutside && event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (index + 1 < targets.length) {
                    show(index + 1);
                } else {
                    finish((ViewGroup) getParent(), this);
                }
            }
            return true;
        }
    }
}
