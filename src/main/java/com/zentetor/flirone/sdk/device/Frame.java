/*
 * A frame hands out each form of its data as a plain Object, keyed by FrameFormat.
 */
package com.zentetor.flirone.sdk.device;

/**
 * One camera frame, holding its data in one or more formats.
 */
public interface Frame {
    Object getFrameData(FrameFormat format);
}
