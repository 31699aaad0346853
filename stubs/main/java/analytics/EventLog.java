package analytics;

import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the analytics backend (Play services measurement), which no registry serves: it
 * records each event it is given to logcat, under the tag "Analytics", and sends nothing.
 */
public final class EventLog {
    private EventLog() {
    }

    public static void send(String name, Bundle params) {
        Log.i("Analytics", params == null ? name : name + " " + params);
    }
}
