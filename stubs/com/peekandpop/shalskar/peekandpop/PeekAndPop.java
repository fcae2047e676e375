// Stand-in for the Peek & Pop library (not served by any registry): the peek layout sits hidden in
// the activity's content view; a long press on a given view shows it until the finger is lifted.
package com.peekandpop.shalskar.peekandpop;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PeekAndPop {
    private final FrameLayout overlay;
    private final View peekView;
    private OnGeneralActionListener listener;
    private boolean peeking;

    /** Peek listener: onPeek when the peek shows, onPop when it closes. */
    public interface OnGeneralActionListener {
        void onPeek(View view, int index);

        void onPop(View view, int index);
    }

    private PeekAndPop(Builder builder) {
        Activity activity = builder.activity;
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0x99000000);
        overlay.setClickable(true);
        overlay.setVisibility(View.GONE);
        peekView = activity.getLayoutInflater().inflate(builder.layoutRes, overlay, false);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) peekView.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        overlay.addView(peekView, lp);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < builder.views.length; i++) {
            attach(builder.views[i], i);
        }
    }

    private void attach(final View view, final int index) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                peeking = true;
                overlay.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onPeek(v, index);
                }
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (peeking && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    peeking = false;
                    overlay.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onPop(v, index);
                    }
                }
                return false;
            }
        });
    }

    /** The inflated peek view. */
    public View getPeekView() {
        return peekView;
    }

    /** Sets the listener; null detaches it. */
    public void setOnGeneralActionListener(OnGeneralActionListener listener) {
        this.listener = listener;
    }

    public static class Builder {
        private final Activity activity;
        private int layoutRes;
        private View[] views = new View[0];

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder peekLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /** The views that open the peek on a long press. */
        public Builder longClickViews(View... views) {
            this.views = views;
            return this;
        }

        /** Builds it and adds the hidden peek layout to the activity. */
        public PeekAndPop build() {
            return new PeekAndPop(this);
        }
    }
}
