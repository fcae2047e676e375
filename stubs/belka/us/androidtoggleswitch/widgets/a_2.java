// Stand-in for the ToggleSwitch library's base widget (not served by any registry; seen only as a_2):
// holds the position-change listener b_2.
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class a_2 extends LinearLayout {

    /** Called with the newly checked position when a tap changes it. */
    public interface b_2 {
        void a(int position, boolean isChecked);
    }

    public a_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
