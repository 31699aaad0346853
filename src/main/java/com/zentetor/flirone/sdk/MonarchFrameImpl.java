/*
 * Holds one frame's data as objects keyed by FrameFormat; setFrameData replaces any earlier value
 * for a format, and getFrameData returns null for a format never set.
 */
package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.FrameFormat;

import java.util.HashMap;
import java.util.Map;

class MonarchFrameImpl implements Frame {
    protected Map<FrameFormat, Object> mFrameData = new HashMap<>();

    @Override
    public Object getFrameData(FrameFormat format) {
        return mFrameData.get(format);
    }

    void setFrameData(FrameFormat format, Object data) {
        mFrameData.put(format, data);
    }
}
