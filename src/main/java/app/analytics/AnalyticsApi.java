/*
 * Declares the analytics operations the rest of the program calls: logging events, reading app ids
 * and the screen name, and reading, setting and clearing user and conditional user properties.
 * Only signatures are given; every behavior, including null handling, comes from the implementing
 * class.
 */
package app.analytics;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface AnalyticsApi {
  void clearConditionalUserProperties(String origin, String originatingAppId, Bundle params);

  void setAppId(String appId);

  void logEvent(String originatingAppId, String name, Bundle params);

  List<Bundle> getConditionalUserProperties(String originatingAppId, String origin);

  void setConditionalUserProperty(Bundle conditionalUserProperty);

  String getGmpAppId();

  String getAppInstanceId();

  String getCurrentScreenName();

  int getMaxUserProperties(String origin);

  Map<String, Object> getUserProperties(String origin,
                                        String originatingAppId,
                                        boolean includeInternal);

  void submit(String value);

  String getAppIdOrigin();

  long getCurrentTimeMillis();
}
