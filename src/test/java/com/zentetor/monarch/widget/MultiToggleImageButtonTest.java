/*
 * Checks that the timer button from the settings layout steps through its states on each click and
 * wraps to the first state. setState sets the shown level without reporting it, and each click
 * reports its new state to the listener. Two clicks from state 2 give 0 and then 1, so 2 is the
 * last state.
 */
package com.zentetor.monarch.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.zentetor.myflir.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiToggleImageButtonTest {
    @Test
    public void clicksStepThroughTheTimerStatesAndWrapAround() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LinearLayout row = new LinearLayout(context);
        View.inflate(context, R.layout.widget_settings, row);
        MultiToggleImageButton timer = row.findViewById(R.id.optionTimer);
        List<Integer> reported = new ArrayList<>();
        timer.setStateChangeListener((view, state) -> reported.add(state));

        // setState does not call the listener, since reported holds only the states of the two
        // clicks.
        timer.setState(2);
        assertEquals(2, timer.getDrawable().getLevel());
        timer.performClick();
        timer.performClick();

        // The first click after state 2 wraps to 0 and the second gives 1.
        assertEquals(List.of(0, 1), reported);
        assertEquals(1, timer.getState());
    }
}
