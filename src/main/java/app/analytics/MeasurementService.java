package app.analytics;

import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.measurement.internal.b_2;
import com.google.android.gms.measurement.internal.k9_2;
import com.google.android.gms.measurement.internal.s_2;
import com.google.android.gms.measurement.internal.t9_2;

import java.util.List;

/**
 * An interface for the Measurement service
 */
public interface MeasurementService extends IInterface {

    /**
     * Each method is served by one transaction case in MeasurementServiceStub. Changing a
     * signature means changing that case's read order too.
     */
    void logEvent(s_2 event, t9_2 appInfo);

    void setUserAttribute(k9_2 attribute, t9_2 appInfo);

    void updateAppMetadata(t9_2 appInfo);

    void recordEvent(long eventTime, String eventId, String sdkId, String eventOrigin);

    String getAppInstanceId(t9_2 appInfo);

    /**
     * The stub passes its reads positionally, so these parameter names differ from the names it
     * uses.
     */
    void logEventFromPackage(s_2 event, String sdkId, String eventId);

    void registerApp(t9_2 registerPackageInfo);

    List<k9_2> getUserAttributes(t9_2 appInfo, boolean includeAppInternalEvents);

    byte[] getEventBytes(s_2 event, String instanceId);

    void addConditionalUserProperty(b_2 property, t9_2 appInfo);

    void clearConditionalUserProperty(b_2 property);

    List<b_2> getConditionalUserProperties(String eventName, String triggerUri, String uriScheme);

    void handleAppInfo(t9_2 appInfo);

    void setDefaultEventParameters(Bundle defaultParams, t9_2 info);

    List<k9_2> queryUserAttributes(String curScreenName, String prevScreenName, boolean contentChangeId, t9_2 appInfo);

    List<k9_2> getUserAttributesByOrigin(String eventOrigin, String eventId, String granularId, boolean className);

    List<b_2> getConditionalUserPropertiesForApp(
            String sdkId, String eventOrigin, t9_2 appInfo);

    void beginSession(t9_2 appInfo);
}
