package com.zentetor.flirone.sdk.device;

/**
 * The key under which a Frame holds one form of its data.
 */
public enum FrameFormat {
}
