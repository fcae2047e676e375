// Stand-in for the ToggleSwitch library's base widget (not served by any registry): holds the
// position-change listener.
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class BaseToggleSwitch extends LinearLayout {

    /** Called with the newly checked position when a tap changes it. */
    public interface OnToggleSwitchChangeListener {
        void onToggleSwitchChangeListener(int position, boolean isChecked);
    }

    public BaseToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
