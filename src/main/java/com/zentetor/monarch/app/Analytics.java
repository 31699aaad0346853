/*
 * Static entry points turn an enum, a bare name or a string map into a name plus a Bundle. They
 * all funnel into one method, which looks up the running application and checks the opt-in setting
 * before it sends anything.
 */
package com.zentetor.monarch.app;

import android.content.Context;
import android.os.Bundle;

import analytics.EventLog;

import app.settings.SettingsManager;

import java.util.Map;

/**
 * The app's analytics. Events go to the backend only while the user has opted in to analytics.
 */
public final class Analytics {
    public enum AnalyticsEvent {
        NUC_STARTED,
        NUC_COMPLETE,
        NUC_WANTED,
        TIMER_TICK,
        TIMER_DONE
    }

    private Analytics() {
    }

    public static void logEvent(AnalyticsEvent event) {
        logEvent(event.name());
    }

    public static void logEvent(String name) {
        logEvent(name, (Bundle) null);
    }

    /**
     * Every value is stored as a string; a null map throws NullPointerException at entrySet.
     */
    public static void logEvent(String name, Map<String, String> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> param : params.entrySet()) {
            bundle.putString(param.getKey(), param.getValue());
        }
        logEvent(name, bundle);
    }

    public static void logEvent(String name, Bundle params) {
        Context context = ForegroundApplication.getCurrent();
        // Before the application's onCreate has run, or while opt-in is off, the event is dropped
        // without any error.
        if (context != null && SettingsManager.getInstance(context).isAnalyticsOptIn()) {
            EventLog.send(name, params);
        }
    }
}
