/*
 * Checks TempUnit's conversion from Kelvin and its symbols: 300 K gives 300 − 273.15 = 26.85 °C,
 * 26.85 × 9/5 + 32 = 80.33 °F, and 300 K unchanged.
 */
package com.zentetor.flirone.sdk.measurements;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TempUnitTest {

    @Test
    public void kelvinConvertsToEachUnit() {
        assertEquals(26.85, TempUnit.CELSIUS.valueOf(300), 1e-9);
        assertEquals(80.33, TempUnit.FAHRENHEIT.valueOf(300), 1e-9);
        assertEquals(300, TempUnit.KELVIN.valueOf(300), 1e-9);
        assertEquals("°C", TempUnit.CELSIUS.getSymbol());
        assertEquals("°F", TempUnit.FAHRENHEIT.getSymbol());
        assertEquals("K", TempUnit.KELVIN.getSymbol());
    }
}
