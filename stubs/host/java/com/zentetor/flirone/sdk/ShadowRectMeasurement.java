package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.measurements.RectMeasurement;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for libsystemimage's native methods of RectMeasurement (see ShadowMeasurement).
 */
@Implements(RectMeasurement.class)
public class ShadowRectMeasurement extends ShadowAreaMeasurement {
}
