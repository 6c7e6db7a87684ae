/*
 * Replacement for the SwitchMultiButton view, which no registry serves: a row of tabs, read from
 * the layout's android:entries, one of them selected; a tap on a tab selects it and tells the
 * listener.
 */
package lib.kingja.switchbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SwitchMultiButton extends LinearLayout {

    public interface OnSwitchListener {
        void onSwitch(int position, String tabText);
    }

    private OnSwitchListener onSwitchListener;

    public SwitchMultiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Tabs come from android:entries here, while the library reads them from its own
        // switchTabs attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] tabs = a.getTextArray(0);
        a.recycle();
        for (int i = 0; tabs != null && i < tabs.length; i++) {
            final int position = i;
            TextView tab = new TextView(context);
            tab.setText(tabs[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(24, 12, 24, 12);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                    if (onSwitchListener != null)
                        onSwitchListener.onSwitch(position, ((TextView) v).getText().toString());
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        select(0);
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            // Colours are fixed here; the library takes the selected colour from its selectedColor
            // attribute.
            tab.setBackgroundColor(i == position ? Color.rgb(0x19, 0x76, 0xD2) : Color.WHITE);
            tab.setTextColor(i == position ? Color.WHITE : Color.rgb(0x19, 0x76, 0xD2));
        }
    }

    public SwitchMultiButton setOnSwitchListener(OnSwitchListener onSwitchListener) {
        this.onSwitchListener = onSwitchListener;
        return this;
    }
}
