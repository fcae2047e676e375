// Stand-in for the AnimatedStarsView library (not served by any registry): a few twinkling white dots
// on a transparent background, drawn once the screen starts the view with onStart().
package com.sofakingforever.stars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class AnimatedStarsView extends View {
    private static final int STARS = 40;
    private final float[] xs = new float[STARS];
    private final float[] ys = new float[STARS];
    private final float[] radii = new float[STARS];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean started;
    private boolean running;

    public AnimatedStarsView(Context context) {
        this(context, null);
    }

    public AnimatedStarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        Random random = new Random(7);
        float density = context.getResources().getDisplayMetrics().density;
        for (int i = 0; i < STARS; i++) {
            xs[i] = random.nextFloat();
            ys[i] = random.nextFloat();
            radii[i] = (0.8f + random.nextFloat() * 1.2f) * density;
        }
    }

    /** Shows the stars and starts the twinkle animation. */
    public void onStart() {
        started = true;
        running = true;
        invalidate();
    }

    /** Stops the twinkle animation; the stars stand still. */
    public void onStop() {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!started) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < STARS; i++) {
            double phase = running ? (now / 600.0 + i) : i;
            paint.setAlpha((int) (150 + 105 * Math.sin(phase)));
            canvas.drawCircle(xs[i] * getWidth(), ys[i] * getHeight(), radii[i], paint);
        }
        if (running) {
            postInvalidateDelayed(50);
        }
    }
}
