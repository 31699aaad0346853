/*
 * Maps emissivity values to named surface presets and their localized labels, with CUSTOM for
 * values matching none.
 */
package app.measure.ui;

import android.content.Context;

import com.zentetor.myflir.R;

public enum EmissivityPreset {
    MATTE(0.9),
    SEMI_MATTE(0.8),
    SEMI_GLOSSY(0.6),
    GLOSSY(0.3),
    CUSTOM(-1.);

    private final double value;

    EmissivityPreset(final double value) {
        this.value = value;
    }

    /**
     * Presets are tried in declaration order with a 0.05 tolerance; 0.33 gives GLOSSY, while 0.7
     * lies 0.1 from two presets and gives CUSTOM.
     */
    public static EmissivityPreset fromValue(double value) {
        if (Math.abs(value - MATTE.getValue()) < 0.05) return MATTE;
        if (Math.abs(value - SEMI_MATTE.getValue()) < 0.05) return SEMI_MATTE;
        if (Math.abs(value - SEMI_GLOSSY.getValue()) < 0.05) return SEMI_GLOSSY;
        if (Math.abs(value - GLOSSY.getValue()) < 0.05) return GLOSSY;
        return CUSTOM;
    }

    public double getValue() {
        return value;
    }

    public String getDisplayName(Context context) {
        // Indexes by ordinal, so the array must follow the declaration order.
        return context.getResources().getStringArray(R.array.emissivity_entries)[ordinal()];
    }
}
