// Stand-in for the rating prompt library (not served by any registry): counts sessions and, from the
// given session on, shows a plain dialog until "never" is picked or feedback is given.
package com.rating.prompt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class RatingPrompt {
    private static final String PREFS = "RatingPrompt";
    private final Builder builder;

    private RatingPrompt(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        final Context context = builder.context;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("never", false)) {
            return;
        }
        int sessions = prefs.getInt("sessions", 0) + 1;
        prefs.edit().putInt("sessions", sessions).apply();
        if (sessions < builder.session) {
            return;
        }

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(48, 16, 48, 0);
        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        ratingBar.setRating(builder.threshold);
        content.addView(ratingBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final EditText feedback = new EditText(context);
        feedback.setHint("Feedback");
        content.addView(feedback);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle(builder.title)
                .setView(content)
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        String text = feedback.getText().toString().trim();
                        if (text.length() > 0) {
                            prefs.edit().putBoolean("never", true).apply();
                            if (builder.feedbackListener != null) {
                                builder.feedbackListener.onFeedback(text);
                            }
                        }
                    }
                })
                .setNeutralButton(builder.laterButtonText, null)
                .setNegativeButton(builder.neverButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        prefs.edit().putBoolean("never", true).apply();
                    }
                });
        if (builder.icon != null) {
            dialog.setIcon(builder.icon);
        }
        final AlertDialog alert = dialog.create();
        if (builder.buttonTextColor != 0) {
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    int color = ContextCompat.getColor(context, builder.buttonTextColor);
                    for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
                            AlertDialog.BUTTON_NEGATIVE}) {
                        Button button = alert.getButton(which);
                        if (button != null) {
                            button.setTextColor(color);
                        }
                    }
                }
            });
        }
        alert.show();
    }

    public static class Builder {
        private final Context context;
        private Drawable icon;
        private float threshold;
        private int session = 1;
        private String title;
        private String laterButtonText = "Later";
        private String neverButtonText = "Never";
        private int buttonTextColor;
        private FeedbackListener feedbackListener;

        public interface FeedbackListener {
            void onFeedback(String feedback);
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder threshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder laterButtonText(String text) {
            this.laterButtonText = text;
            return this;
        }

        public Builder neverButtonText(String text) {
            this.neverButtonText = text;
            return this;
        }

        public Builder buttonTextColor(int colorRes) {
            this.buttonTextColor = colorRes;
            return this;
        }

        public Builder feedbackListener(FeedbackListener listener) {
            this.feedbackListener = listener;
            return this;
        }

        public RatingPrompt build() {
            return new RatingPrompt(this);
        }
    }
}
