/*
 * A checked text view that draws its text in a font loaded from the app's assets. The font is
 * cached in a static field shared by every instance. If loading fails, the field stays null, so
 * each later instance tries again and gets a null typeface.
 */
package com.zentetor.monarch.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

public class FACheckedTextView extends AppCompatCheckedTextView {
    private static Typeface typeface = null;

    public FACheckedTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initTypeface();
    }

    private void initTypeface() {
        // Only the first successful load reads the asset; later instances reuse the cached
        // typeface.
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
