package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.measurements.SpotMeasurement;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for libsystemimage's native methods of SpotMeasurement (see ShadowMeasurement).
 */
@Implements(SpotMeasurement.class)
public class ShadowSpotMeasurement extends ShadowMeasurement {
}
