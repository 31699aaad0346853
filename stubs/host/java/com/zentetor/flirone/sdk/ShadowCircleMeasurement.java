package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.measurements.CircleMeasurement;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for libsystemimage's native methods of CircleMeasurement (see ShadowMeasurement).
 */
@Implements(CircleMeasurement.class)
public class ShadowCircleMeasurement extends ShadowAreaMeasurement {
}
