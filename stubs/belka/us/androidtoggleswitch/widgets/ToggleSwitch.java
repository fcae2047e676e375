// Stand-in for the ToggleSwitch library (not served by any registry): two labelled options, "ON"
// (position 0) and "OFF" (position 1), side by side; the checked one is highlighted.
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class ToggleSwitch extends BaseToggleSwitch {
    private static final String[] LABELS = {"ON", "OFF"};
    private final TextView[] options = new TextView[LABELS.length];
    private int checkedPosition = -1;
    private OnToggleSwitchChangeListener listener;

    public ToggleSwitch(Context context) {
        this(context, null);
    }

    /**
     * Here the labels are fixed and attrs only reach LinearLayout, unlike the library, whose
     * labels come from its layout attributes or a setter.
     */
    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < LABELS.length; i++) {
            final int position = i;
            TextView option = new TextView(context);
            option.setText(LABELS[i]);
            option.setGravity(Gravity.CENTER);
            option.setPadding(32, 12, 32, 12);
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position != checkedPosition) {
                        setCheckedTogglePosition(position);
                        if (listener != null) {
                            listener.onToggleSwitchChangeListener(position, true);
                        }
                    }
                }
            });
            options[i] = option;
            addView(option, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        setCheckedTogglePosition(0);
    }

    public void setCheckedTogglePosition(int position) {
        checkedPosition = position;
        for (int i = 0; i < options.length; i++) {
            boolean checked = i == position;
            options[i].setBackgroundColor(checked ? 0xFF2196F3 : 0xFFE0E0E0);
            options[i].setTextColor(checked ? Color.WHITE : 0xFF757575);
        }
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener listener) {
        this.listener = listener;
    }
}
