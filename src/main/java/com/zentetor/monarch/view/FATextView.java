/*
 * A text view that draws its text in a font loaded from the app's assets. The font is cached in a
 * static field shared by every instance, and a failed load leaves it null so the next instance
 * retries.
 */
package com.zentetor.monarch.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FATextView extends AppCompatTextView {
    private static Typeface typeface = null;

    public FATextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initTypeface();
    }

    private void initTypeface() {
        // The asset is read only while the shared typeface is still null.
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");
            } catch (Exception t) {
                t.printStackTrace();
            }
        }
        setTypeface(typeface);
    }
}
