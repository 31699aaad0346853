package com.zentetor.flirone.sdk;

/**
 * Sizes of the thermal and visible images. FrameRenderer's implementation reports 0 for visible.
 */
public interface ImageDimension {

    /**
     * @return the height value of the thermal image.
     */
    int getThermalHeight();

    /**
     * @return the width value of the thermal image.
     */
    int getThermalWidth();

    /**
     * @return the height value of the visible image.
     */
    int getVisibleHeight();

    /**
     * @return the width value of the visible image.
     */
    int getVisibleWidth();
}
