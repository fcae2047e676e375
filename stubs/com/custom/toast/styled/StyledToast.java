// Stand-in for the styled toast library (not served by any registry): a real Toast, tinted by type.
package com.custom.toast.styled;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Builds a Toast whose view is a padded, white-text TextView tinted by type; androidIcon is
 * ignored, and any other type gets the INFO blue.
 */
public class StyledToast {
    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    public static final int INFO = 4;

    public static Toast makeText(Context context, String message, int duration, int type, boolean androidIcon) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setPadding(32, 16, 32, 16);
        view.setBackgroundColor(type == SUCCESS ? 0xFF388E3C : type == WARNING ? 0xFFF57C00
                : type == ERROR ? 0xFFD32F2F : 0xFF1976D2);
        toast.setView(view);
        return toast;
    }
}
