/*
 * Builds its whole keypad in code: four horizontal rows of three equal-weight TextViews, each
 * tagged with its number and all sharing this view as their click listener. onClick reads the tag
 * back and forwards it. onExpand and onCollapse run an alpha fade over the whole dialer.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A digit keypad: keys 1 to 9 in rows of three and 0 below them. A key reports its number to the
 * listener, the 0 key as 10.
 */
public class NumberDialer extends LinearLayout implements View.OnClickListener {

    public interface NumberChangeListener {
        void onNumberSelected(int number);
    }

    private NumberChangeListener listener;

    public NumberDialer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedValue background = new TypedValue();
        // Resolves the theme's touch-feedback background once; every key uses the same resource
        // id.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
        for (int row = 0; row < 4; row++) {
            LinearLayout keys = new LinearLayout(context);
            for (int column = 0; column < 3; column++) {
                // Example: row 1, column 2 gives 1*3 + 2 + 1 = 6; every slot in row 3 gets 10.
                int number = row < 3 ? row * 3 + column + 1 : 10;
                TextView key = new TextView(context);
                // 10 % 10 shows "0" while the tag keeps 10, so the listener gets 1 to 10 and never
                // 0.
                key.setText(String.valueOf(number % 10));
                key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                key.setGravity(Gravity.CENTER);
                key.setBackgroundResource(background.resourceId);
                key.setTag(number);
                key.setOnClickListener(this);
                // The last row holds only the 0 key, in the middle.
                key.setVisibility(row < 3 || column == 1 ? VISIBLE : INVISIBLE);
                // Width 0 with weight 1 splits each row into equal thirds, and INVISIBLE rather
                // than GONE keeps the side slots, so the 0 key stays centred.
                keys.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(keys, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    public void setNumberChangeListener(NumberChangeListener listener) {
        this.listener = listener;
    }

    /** Fades the keys in as the dialer opens. */
    public void onExpand() {
        setAlpha(0f);
        // Fades from fully transparent to opaque over 250 ms.
        animate().alpha(1f).setDuration(250);
    }

    public void onCollapse() {
        // Stops a fade still running and forces full opacity, so collapsing mid-fade leaves no
        // half-transparent keys.
        animate().cancel();
        setAlpha(1f);
    }

    @Override
    public void onClick(View key) {
        if (listener != null) {
            // The tag is always the Integer set in the constructor; with no listener set, a click
            // is ignored.
            listener.onNumberSelected((Integer) key.getTag());
        }
    }
}
