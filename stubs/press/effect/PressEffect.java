// Stand-in for the press-effect library (not served by any registry): scales a view while it is pressed.
package press.effect;

import android.view.MotionEvent;
import android.view.View;

public class PressEffect implements View.OnTouchListener {
    private float pressedX = 0.9f, pressedY = 0.9f, releasedX = 1f, releasedY = 1f;

    public static PressEffect apply(View view) {
        PressEffect effect = new PressEffect();
        if (view != null) {
            view.setOnTouchListener(effect);
        }
        return effect;
    }

    public PressEffect setPressedScale(float scaleX, float scaleY) {
        pressedX = scaleX;
        pressedY = scaleY;
        return this;
    }

    public PressEffect setReleasedScale(float scaleX, float scaleY) {
        releasedX = scaleX;
        releasedY = scaleY;
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && view.isClickable()) {
            view.animate().scaleX(pressedX).scaleY(pressedY).setDuration(100).start();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.animate().scaleX(releasedX).scaleY(releasedY).setDuration(100).start();
        }
        // Not consumed: the view's own click handling still runs.
        return false;
    }
}
