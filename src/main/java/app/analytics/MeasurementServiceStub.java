package app.analytics;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.internal.measurement.p0_2;
import com.google.android.gms.internal.measurement.q0_2;
import com.google.android.gms.measurement.internal.b_2;
import com.google.android.gms.measurement.internal.k9_2;
import com.google.android.gms.measurement.internal.s_2;
import com.google.android.gms.measurement.internal.t9_2;

import java.util.List;

/**
 * Unpacks incoming measurement service transactions and dispatches them to
 * the {@link MeasurementService} methods.
 */
public abstract class MeasurementServiceStub extends p0_2 implements MeasurementService {
    public MeasurementServiceStub() {
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1: {
                s_2 conditionalUserProperty = q0_2.c(data,
                        s_2.CREATOR);
                t9_2 packageInfo = q0_2.c(data,
                        t9_2.CREATOR);
                logEvent(conditionalUserProperty, packageInfo);
                // The no-exception header is written before any result, as Parcel reply readers
                // expect.
                reply.writeNoException();
                break;
            }
            case 2: {
                k9_2 conditionalUserProperty = q0_2.c(data,
                        k9_2.CREATOR);
                t9_2 packageInfo = q0_2.c(data,
                        t9_2.CREATOR);
                setUserAttribute(conditionalUserProperty, packageInfo);
                reply.writeNoException();
                break;
            }
            case 4: {
                t9_2 packageInfo = q0_2.c(data,
                        t9_2.CREATOR);
                updateAppMetadata(packageInfo);
                reply.writeNoException();
                break;
            }
            case 5: {
                s_2 conditionalUserProperty = q0_2.c(data,
                        s_2.CREATOR);
                // Passed by position: packageName and origin land in the parameters named sdkId
                // and eventId.
                String packageName = data.readString();
                String origin = data.readString();
                logEventFromPackage(conditionalUserProperty, packageName, origin);
                reply.writeNoException();
                break;
            }
            case 6: {
                t9_2 packageInfo = q0_2.c(data,
                        t9_2.CREATOR);
                registerApp(packageInfo);
                reply.writeNoException();
                break;
            }
            case 7: {
                t9_2 packageInfo = q0_2.c(data,
                        t9_2.CREATOR);
                boolean internalOnly = q0_2.a(data);
                List<k9_2> result = getUserAttributes(packageInfo,
                        internalOnly);
                reply.writeNoException();
                // writeTypedList writes a null list as length -1, which a reader sees as null.
                reply.writeTypedList(result);
                break;
            }
            case 9: {
                s_2 conditionalUserProperty = q0_2.c(data,
                        s_2.CREATOR);
                String packageName = data.readString();
                byte[] result = getEventBytes(conditionalUserProperty, packageName);
                reply.writeNoException();
                reply.writeByteArray(result);
                break;
            }
            case 10: {
                // Reads a long followed by three strings; any change must match the writer.
                long param = data.readLong();
                String type = data.readString();
                String name = data.readString();
                String packageName = data.readString();
                recordEvent(param, type, name, packageName);
                reply.writeNoException();
                break;
            }
            case 11: {
                t9_2 packageInfo = q0_2.c(data,
                        t9_2.CREATOR);
                String result = getAppInstanceId(packageInfo);
                reply.writeNoException();
                reply.writeString(result);
                break;
            }
            case 12: {
                b_2 conditionalUserProperty = q0_2.c(data,
                        b_2.CREATOR);
                t9_2 packageInfo = q0_2.c(data,
                        t9_2.CREATOR);
                addConditionalUserProperty(conditionalUserProperty, packageInfo);
                reply.writeNoException();
                break;
            }
            case 13: {
                b_2 conditionalUserProperty = q0_2.c(data,
                        b_2.CREATOR);
                clearConditionalUserProperty(conditionalUserProperty);
                reply.writeNoException();
                break;
            }
            case 14: {
                String packageName = data.readString();
                String origin = data.readString();
                // Here packageInfo is read last, after the strings and the boolean, unlike case 7
                // where it comes first.
                boolean internalOnly = q0_2.a(data);
                t9_2 packageInfo = q0_2.c(data,
                        t9_2.CREATOR);
                List<k9_2> result = queryUserAttributes(packageName, origin, internalOnly, packageInfo);
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            }
            case 15: {
                String type = data.readString();
                String name = data.readString();
                String origin = data.readString();
                boolean internalOnly = q0_2.a(data);
                List<k9_2> result = getUserAttributesByOrigin(type, name, origin, internalOnly);
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            }
            case 16: {
                String packageName = data.readString();
                String originPrefix = data.readString();
                t9_2 packageInfo = q0_2.c(data,
                        t9_2.CREATOR);
                // Returns true for every handled code, including calls whose result is null.
                List<b_2> result = getConditionalUserPropertiesForApp(packageName, originPrefix, packageInfo);
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            }
            case 17: {
                String packageName = data.readString();
                String origin = data.readString();
                String name = data.readString();
                List<b_2> result = getConditionalUserProperties(packageName, origin, name);
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            }
            case 18: {
                t9_2 packageInfo = q0_2.c(data,
                        t9_2.CREATOR);
                handleAppInfo(packageInfo);
                reply.writeNoException();
                break;
            }
            case 19: {
                Bundle conditionalUserProperty = q0_2.c(data,
                        Bundle.CREATOR);
                t9_2 packageInfo = q0_2.c(data,
                        t9_2.CREATOR);
                setDefaultEventParameters(conditionalUserProperty, packageInfo);
                reply.writeNoException();
                break;
            }
            case 20: {
                t9_2 packageInfo = q0_2.c(data,
                        t9_2.CREATOR);
                beginSession(packageInfo);
                reply.writeNoException();
                break;
            }
            default:
                return false;
        }
        return true;
    }
}
