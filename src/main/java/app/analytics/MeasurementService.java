package app.analytics;

import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.measurement.internal.ConditionalUserPropertyParcel;
import com.google.android.gms.measurement.internal.UserAttributeParcel;
import com.google.android.gms.measurement.internal.EventParcel;
import com.google.android.gms.measurement.internal.AppMetadata;

import java.util.List;

/**
 * An interface for the Measurement service
 */
public interface MeasurementService extends IInterface {

    /**
     * Each method is served by one transaction case in MeasurementServiceStub. Changing a
     * signature means changing that case's read order too.
     */
    void logEvent(EventParcel event, AppMetadata appInfo);

    void setUserAttribute(UserAttributeParcel attribute, AppMetadata appInfo);

    void updateAppMetadata(AppMetadata appInfo);

    void recordEvent(long eventTime, String eventId, String sdkId, String eventOrigin);

    String getAppInstanceId(AppMetadata appInfo);

    /**
     * The stub passes its reads positionally, so these parameter names differ from the names it
     * uses.
     */
    void logEventFromPackage(EventParcel event, String sdkId, String eventId);

    void registerApp(AppMetadata registerPackageInfo);

    List<UserAttributeParcel> getUserAttributes(AppMetadata appInfo, boolean includeAppInternalEvents);

    byte[] getEventBytes(EventParcel event, String instanceId);

    void addConditionalUserProperty(ConditionalUserPropertyParcel property, AppMetadata appInfo);

    void clearConditionalUserProperty(ConditionalUserPropertyParcel property);

    List<ConditionalUserPropertyParcel> getConditionalUserProperties(String eventName, String triggerUri, String uriScheme);

    void handleAppInfo(AppMetadata appInfo);

    void setDefaultEventParameters(Bundle defaultParams, AppMetadata info);

    List<UserAttributeParcel> queryUserAttributes(String curScreenName, String prevScreenName, boolean contentChangeId, AppMetadata appInfo);

    List<UserAttributeParcel> getUserAttributesByOrigin(String eventOrigin, String eventId, String granularId, boolean className);

    List<ConditionalUserPropertyParcel> getConditionalUserPropertiesForApp(
            String sdkId, String eventOrigin, AppMetadata appInfo);

    void beginSession(AppMetadata appInfo);
}
