/*
 * Fans fragment lifecycle calls out to a list of PreviewLifecycle components: onViewCreated,
 * onResume to start, onPause to stop, onSaveInstanceState to saveState, and onDestroy to release.
 * A component must be added before a call to receive it. Nothing is ever removed from the list.
 */
package common;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.preview.PreviewLifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. It hands its lifecycle on to the components added with
 * {@link #addComponent}, in the order they were added, and offers them Back.
 */
public class BaseFragment extends Fragment {
    /**
     * Order matters: Back and every lifecycle step visit components in the order they were added.
     */
    private final List<PreviewLifecycle> components = new ArrayList<>();

    protected void addComponent(PreviewLifecycle component) {
        components.add(component);
    }

    /**
     * Closes the open layer of every component, as before another panel opens.
     *
     * @return true if any component had a layer open.
     */
    protected boolean closeOpenLayers() {
        boolean closed = false;
        for (PreviewLifecycle component : components) {
            // |= rather than || asks every component, even after one has closed; with two open
            // layers, both close and the result is true.
            closed |= component.onBackPressed();
        }
        return closed;
    }

    /**
     * Called by the hosting activity on Back.
     *
     * @return true if the press was consumed, here by the first component that closes something.
     */
    public boolean onBackPressed() {
        // Stops at the first component that consumes Back, so later components keep their layers
        // open.
        for (PreviewLifecycle component : components) {
            if (component.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (PreviewLifecycle component : components) {
            component.onViewCreated(view, savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (PreviewLifecycle component : components) {
            // Components start after super.onResume and stop before super.onPause, so they run
            // only while the fragment is resumed.
            component.start();
        }
    }

    @Override
    public void onPause() {
        for (PreviewLifecycle component : components) {
            component.stop();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (PreviewLifecycle component : components) {
            // All components write into the same Bundle, so their keys must not clash.
            component.saveState(outState);
        }
    }

    @Override
    public void onDestroy() {
        for (PreviewLifecycle component : components) {
            // Components release before super.onDestroy tears the fragment down.
            component.release();
        }
        super.onDestroy();
    }
}
