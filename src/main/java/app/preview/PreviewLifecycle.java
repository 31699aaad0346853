package app.preview;

import android.os.Bundle;
import android.view.View;

public interface PreviewLifecycle {
    // LIFE CYCLE
    void start();

    // LIFE CYCLE
    void stop();

    // LIFE CYCLE
    void release();

    // LIFE CYCLE
    void onViewCreated(View rootView, Bundle savedState);

    // LIFE CYCLE
    boolean onBackPressed();

    // LIFE CYCLE
    void saveState(Bundle outState);
}
