/*
 * Declares the measurement service operations that MeasurementServiceStub unpacks from incoming
 * transactions, where each method is reached by exactly one transaction code. Extending IInterface
 * lets an implementation be handed to Binder through asBinder. For methods that return a value,
 * the stub writes that value to the reply after the no-exception header.
 */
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

    void logEvent(EventParcel event, AppMetadata appInfo);

    void setUserAttribute(UserAttributeParcel attribute, AppMetadata appInfo);

    void updateAppMetadata(AppMetadata appInfo);

    void recordEvent(long eventTime, String type, String name, String packageName);

    String getAppInstanceId(AppMetadata appInfo);

    void logEventFromPackage(EventParcel event, String packageName, String origin);

    void registerApp(AppMetadata registerPackageInfo);

    List<UserAttributeParcel> getUserAttributes(AppMetadata appInfo, boolean includeAppInternalEvents);

    /**
     * The stub sends the returned array back with writeByteArray under code 9.
     */
    byte[] getEventBytes(EventParcel event, String packageName);

    void addConditionalUserProperty(ConditionalUserPropertyParcel property, AppMetadata appInfo);

    void clearConditionalUserProperty(ConditionalUserPropertyParcel property);

    List<ConditionalUserPropertyParcel> getConditionalUserProperties(String packageName, String origin, String name);

    void handleAppInfo(AppMetadata appInfo);

    void setDefaultEventParameters(Bundle defaultParams, AppMetadata info);

    /**
     * Unlike getUserAttributes, this call reads the package name, origin and flag from the
     * transaction before the AppMetadata (code 14).
     */
    List<UserAttributeParcel> queryUserAttributes(String packageName, String origin, boolean internalOnly, AppMetadata appInfo);

    List<UserAttributeParcel> getUserAttributesByOrigin(String type, String name, String origin, boolean internalOnly);

    List<ConditionalUserPropertyParcel> getConditionalUserPropertiesForApp(
            String packageName, String originPrefix, AppMetadata appInfo);

    void beginSession(AppMetadata appInfo);
}
