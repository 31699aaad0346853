/*
 * Layout pairing a value text with a unit text that callers set separately.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.myflir.R;

public class ValuePresenter extends LinearLayout {

    private TextView valueView;
    private TextView unitView;

    public ValuePresenter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        valueView = findViewById(R.id.value);
        unitView = findViewById(R.id.unit);
    }

    /**
     * Both setters use views found in onFinishInflate, so they work only after inflation has
     * finished.
     */
    public void setUnit(CharSequence unit) {
        unitView.setText(unit);
    }

    public void setValue(CharSequence value) {
        valueView.setText(value);
    }
}
