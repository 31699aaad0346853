/*
 * Temperature units with display symbols. convert maps a value in a unit to Kelvin, valueOf maps
 * Kelvin back, and SIGNAL passes values through unchanged.
 */
package com.zentetor.flirone.sdk.measurements;

public enum TempUnit {
    CELSIUS("°C"), FAHRENHEIT("°F"), KELVIN("K"), SIGNAL("");
    private final String mPostFix;

    TempUnit(String postFix) {
        mPostFix = postFix;
    }

    public static double convert(TempUnit unit, double value) {
        switch (unit) {
            case CELSIUS:
                return value + 273.15;
            case FAHRENHEIT:
                // 100 °F gives 68 * 5 / 9 + 273.15 ≈ 310.93 K; the product is a double, so the
                // division by 9 is not integer division.
                return (value - 32) * 5/9 + 273.15;
            case KELVIN:
                return value;
            default:
                return value;
        }
    }

    public String getSymbol() {
        return mPostFix;
    }

    public double valueOf(double tempKelvin) {
        switch (this) {
            case CELSIUS:
                return tempKelvin - 273.15;
            case FAHRENHEIT:
                // Inverse of the Fahrenheit branch of convert: 310.93 K gives about 100 °F.
                return (9d * tempKelvin / 5d) - 459.67;
            case KELVIN:
                return tempKelvin;
            default:
                return tempKelvin;
        }
    }
}
