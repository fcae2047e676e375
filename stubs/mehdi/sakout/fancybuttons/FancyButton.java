// Stand-in for the FancyButtons library (not served by any registry): an icon glyph and a text in a
// coloured box whose colour changes while pressed.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyButton extends LinearLayout {
    private final TextView iconView;
    private final TextView textView;
    private int defaultColor = Color.BLACK;
    private int focusColor = Color.DKGRAY;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        iconView = new TextView(context);
        iconView.setTextColor(Color.WHITE);
        iconView.setPadding(0, 0, 16, 0);
        iconView.setVisibility(View.GONE);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        addView(iconView);
        addView(textView);
        if (attrs != null) {
            // Only the platform textSize, text and background attributes are read; the library's
            // own fb_ XML attributes, such as its text or colours, take no effect here.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize, android.R.attr.text, android.R.attr.background});
            textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, a.getDimension(0, textView.getTextSize()));
            CharSequence text = a.getText(1);
            defaultColor = a.getColor(2, defaultColor);
            a.recycle();
            if (text != null) {
                textView.setText(text);
            }
        }
        updateBackground();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    @Override
    public void setBackgroundColor(int color) {
        defaultColor = color;
        updateBackground();
    }

    public void setFocusBackgroundColor(int color) {
        focusColor = color;
        updateBackground();
    }

    public void setIconResource(String icon) {
        iconView.setText(icon);
        // The library's icon font is not here: a glyph that no font on the device has stays hidden.
        iconView.setVisibility(icon == null || !iconView.getPaint().hasGlyph(icon) ? View.GONE : View.VISIBLE);
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(focusColor));
        background.addState(new int[]{}, new ColorDrawable(defaultColor));
        setBackground(background);
    }
}
