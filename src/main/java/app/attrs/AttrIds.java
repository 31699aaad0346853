package app.attrs;

import com.zentetor.myflir.R;

/**
 * The attribute sets of the app's own views, declared in res/values/attrs.xml.
 */
public final class AttrIds {
    /** IrScaleView: 0 alarmDisabled (boolean). */
    public static final int[] irScaleView = R.styleable.IrScaleView;
    /** TimelapseDialerSetting: 0 dialerFormat, 1 dialerTitle, 2 dialerMaximum, 3 dialerUnit. */
    public static final int[] timelapseDialerSetting = R.styleable.TimelapseDialerSetting;

    private AttrIds() {
    }
}
