/*
 * Exposes the generated attribute arrays of two custom views, so code reading their styled
 * attributes indexes them as the field comments list.
 */
package app.attrs;

import com.zentetor.myflir.R;

/**
 * The attribute sets of the app's own views, declared in res/values/attrs.xml.
 */
public final class AttrIds {
    /** IrScaleView: 0 alarmDisabled (boolean). */
    public static final int[] irScaleView = R.styleable.IrScaleView;
    /** TimelapseDialerSetting: 0 format, 1 label (the title), 2 maximum, 3 unit. */
    public static final int[] timelapseDialerSetting = R.styleable.TimelapseDialerSetting;

    private AttrIds() {
    }
}
