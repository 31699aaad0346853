/*
 * Turns incoming Binder transactions into calls on the abstract MeasurementService methods, which
 * a subclass implements. The zza override switches on the transaction code, reads each argument
 * from data in a fixed order, calls the matching method, and then writes the no-exception header
 * and any result to reply. Typed arguments are read with zzc.zza and the type's CREATOR, booleans
 * with zzc.zzg, and plain strings and longs straight from the Parcel. The class keeps no fields,
 * so each transaction is handled on its own.
 */
package app.analytics;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.internal.common.zzb;
import com.google.android.gms.internal.common.zzc;
import com.google.android.gms.measurement.internal.ConditionalUserPropertyParcel;
import com.google.android.gms.measurement.internal.UserAttributeParcel;
import com.google.android.gms.measurement.internal.EventParcel;
import com.google.android.gms.measurement.internal.AppMetadata;

import java.util.List;

/**
 * Unpacks incoming measurement service transactions and dispatches them to
 * the {@link MeasurementService} methods.
 */
public abstract class MeasurementServiceStub extends zzb implements MeasurementService {
    public MeasurementServiceStub() {
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    @Override
    protected final boolean zza(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1: {
                // Arguments must be read in the order the caller wrote them: here the event comes
                // first, then the AppMetadata.
                EventParcel event = (EventParcel) zzc.zza(data,
                        EventParcel.CREATOR);
                AppMetadata packageInfo = (AppMetadata) zzc.zza(data,
                        AppMetadata.CREATOR);
                logEvent(event, packageInfo);
                // writeNoException follows the call, so if the method throws, this case writes no
                // header.
                reply.writeNoException();
                break;
            }
            case 2: {
                UserAttributeParcel attribute = (UserAttributeParcel) zzc.zza(data,
                        UserAttributeParcel.CREATOR);
                AppMetadata packageInfo = (AppMetadata) zzc.zza(data,
                        AppMetadata.CREATOR);
                setUserAttribute(attribute, packageInfo);
                reply.writeNoException();
                break;
            }
            case 4: {
                AppMetadata packageInfo = (AppMetadata) zzc.zza(data,
                        AppMetadata.CREATOR);
                updateAppMetadata(packageInfo);
                reply.writeNoException();
                break;
            }
            case 5: {
                EventParcel event = (EventParcel) zzc.zza(data,
                        EventParcel.CREATOR);
                // In this transaction two strings follow the typed event, unlike code 1, which
                // carries an AppMetadata instead.
                String packageName = data.readString();
                String origin = data.readString();
                logEventFromPackage(event, packageName, origin);
                reply.writeNoException();
                break;
            }
            case 6: {
                AppMetadata packageInfo = (AppMetadata) zzc.zza(data,
                        AppMetadata.CREATOR);
                registerApp(packageInfo);
                reply.writeNoException();
                break;
            }
            case 7: {
                AppMetadata packageInfo = (AppMetadata) zzc.zza(data,
                        AppMetadata.CREATOR);
                // Here the flag is read after the AppMetadata, while case 14 reads its flag before
                // the AppMetadata, so the two layouts are not interchangeable.
                boolean internalOnly = zzc.zzg(data);
                List<UserAttributeParcel> result = getUserAttributes(packageInfo,
                        internalOnly);
                reply.writeNoException();
                // Results go after the header as a typed list, and a null list is written as
                // length -1.
                reply.writeTypedList(result);
                break;
            }
            case 9: {
                EventParcel event = (EventParcel) zzc.zza(data,
                        EventParcel.CREATOR);
                String packageName = data.readString();
                byte[] result = getEventBytes(event, packageName);
                reply.writeNoException();
                // writeByteArray writes a length followed by the bytes, or -1 for a null array.
                reply.writeByteArray(result);
                break;
            }
            case 10: {
                // The long comes first, then three strings in the order type, name, package name.
                long eventTime = data.readLong();
                String type = data.readString();
                String name = data.readString();
                String packageName = data.readString();
                recordEvent(eventTime, type, name, packageName);
                reply.writeNoException();
                break;
            }
            case 11: {
                AppMetadata packageInfo = (AppMetadata) zzc.zza(data,
                        AppMetadata.CREATOR);
                String result = getAppInstanceId(packageInfo);
                reply.writeNoException();
                reply.writeString(result);
                break;
            }
            case 12: {
                // Codes 12 and 13 carry the same property type, but only code 12 reads an
                // AppMetadata after it.
                ConditionalUserPropertyParcel conditionalUserProperty = (ConditionalUserPropertyParcel) zzc.zza(data,
                        ConditionalUserPropertyParcel.CREATOR);
                AppMetadata packageInfo = (AppMetadata) zzc.zza(data,
                        AppMetadata.CREATOR);
                addConditionalUserProperty(conditionalUserProperty, packageInfo);
                reply.writeNoException();
                break;
            }
            case 13: {
                ConditionalUserPropertyParcel conditionalUserProperty = (ConditionalUserPropertyParcel) zzc.zza(data,
                        ConditionalUserPropertyParcel.CREATOR);
                clearConditionalUserProperty(conditionalUserProperty);
                reply.writeNoException();
                break;
            }
            case 14: {
                String packageName = data.readString();
                String origin = data.readString();
                // The order here is package name, origin, flag, then AppMetadata.
                boolean internalOnly = zzc.zzg(data);
                AppMetadata packageInfo = (AppMetadata) zzc.zza(data,
                        AppMetadata.CREATOR);
                List<UserAttributeParcel> result = queryUserAttributes(packageName, origin, internalOnly, packageInfo);
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            }
            case 15: {
                String type = data.readString();
                String name = data.readString();
                // Code 15 reads no AppMetadata; the call uses only the three strings and the flag.
                String origin = data.readString();
                boolean internalOnly = zzc.zzg(data);
                List<UserAttributeParcel> result = getUserAttributesByOrigin(type, name, origin, internalOnly);
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            }
            case 16: {
                String packageName = data.readString();
                String originPrefix = data.readString();
                AppMetadata packageInfo = (AppMetadata) zzc.zza(data,
                        AppMetadata.CREATOR);
                List<ConditionalUserPropertyParcel> result = getConditionalUserPropertiesForApp(packageName, originPrefix, packageInfo);
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            }
            case 17: {
                String packageName = data.readString();
                String origin = data.readString();
                String name = data.readString();
                // Code 17 reads three strings and no AppMetadata, unlike code 16, which reads two
                // strings and then an AppMetadata.
                List<ConditionalUserPropertyParcel> result = getConditionalUserProperties(packageName, origin, name);
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            }
            case 18: {
                AppMetadata packageInfo = (AppMetadata) zzc.zza(data,
                        AppMetadata.CREATOR);
                handleAppInfo(packageInfo);
                reply.writeNoException();
                break;
            }
            case 19: {
                // The default parameters Bundle is read with the Bundle CREATOR before the
                // AppMetadata.
                Bundle defaultParams = (Bundle) zzc.zza(data,
                        Bundle.CREATOR);
                AppMetadata packageInfo = (AppMetadata) zzc.zza(data,
                        AppMetadata.CREATOR);
                setDefaultEventParameters(defaultParams, packageInfo);
                reply.writeNoException();
                break;
            }
            case 20: {
                AppMetadata packageInfo = (AppMetadata) zzc.zza(data,
                        AppMetadata.CREATOR);
                beginSession(packageInfo);
                reply.writeNoException();
                break;
            }
            default:
                return false;
        }
        // Every handled case breaks to here, which reports the code as consumed.
        return true;
    }
}
