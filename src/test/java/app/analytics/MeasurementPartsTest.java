/*
 * Checks two analytics helpers under Robolectric. The first test sends every transaction code from
 * 1 to 21 through a Recorder subclass of MeasurementServiceStub, whose overrides record their own
 * name, and expects each code to reach the method listed in METHODS and transact to report whether
 * any method was reached. The second checks how AppIdResolver finds the app id among resources and
 * paired arrays.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.measurement.internal.AppMetadata;
import com.google.android.gms.measurement.internal.ConditionalUserPropertyParcel;
import com.google.android.gms.measurement.internal.EventParcel;
import com.google.android.gms.measurement.internal.UserAttributeParcel;
import com.zentetor.myflir.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasurementPartsTest {

    /** The method each transaction code reaches; null where the code is not served. */
    private static final String[] METHODS = {null, "logEvent", "setUserAttribute", null, "updateAppMetadata",
            "logEventFromPackage", "registerApp", "getUserAttributes", null, "getEventBytes", "recordEvent",
            "getAppInstanceId", "addConditionalUserProperty", "clearConditionalUserProperty", "queryUserAttributes",
            "getUserAttributesByOrigin", "getConditionalUserPropertiesForApp", "getConditionalUserProperties",
            "handleAppInfo", "setDefaultEventParameters", "beginSession", null};

    @Test
    public void serviceStubDispatchesEachTransactionCodeToItsMethod() throws Exception {
        Recorder stub = new Recorder();
        // Index 0 is never sent; the last entry, 21, is null, so one code past the served ones
        // must be refused.
        for (int code = 1; code < METHODS.length; code++) {
            Parcel data = Parcel.obtain();
            // Only the interface token is written, so the arguments read after it are empty
            // values, which the recorder ignores.
            data.writeInterfaceToken("com.google.android.gms.measurement.internal.IMeasurementService");
            // Cleared each round so a refused code cannot pass on the name left by the code before
            // it.
            stub.called = null;
            assertEquals(METHODS[code] != null, stub.transact(code, data, Parcel.obtain(), 0));
            assertEquals(METHODS[code], stub.called);
        }
    }

    @Test
    public void appIdResolverFindsGoogleAppId() {
        Context context = RuntimeEnvironment.getApplication();
        // With both extra arguments null the id comes from the app's own google_app_id string
        // resource.
        assertEquals(context.getString(R.string.google_app_id), AppIdResolver.getGoogleAppId(context, null, null));
        assertNull(AppIdResolver.getGoogleAppId(context, null, "android"));
        assertEquals("2", AppIdResolver.findPairedValue("b", new String[]{"a", "b", "c"}, new String[]{"1", "2"}));
        // "c" sits at index 2, past the two values, so the lookup gives null instead of throwing.
        assertNull(AppIdResolver.findPairedValue("c", new String[]{"a", "b", "c"}, new String[]{"1", "2"}));
    }

    private static class Recorder extends MeasurementServiceStub {
        String called;

        /**
         * Frame 1 of a new Throwable's stack trace is the caller, so each override records its own
         * name; the generic null return fits void and every return type alike.
         */
        private <T> T hit() {
            called = new Throwable().getStackTrace()[1].getMethodName();
            return null;
        }

        public void logEvent(EventParcel e, AppMetadata a) { hit(); }
        public void setUserAttribute(UserAttributeParcel u, AppMetadata a) { hit(); }
        public void updateAppMetadata(AppMetadata a) { hit(); }
        public void recordEvent(long t, String a, String b, String c) { hit(); }
        public String getAppInstanceId(AppMetadata a) { return hit(); }
        public void logEventFromPackage(EventParcel e, String a, String b) { hit(); }
        public void registerApp(AppMetadata a) { hit(); }
        public List<UserAttributeParcel> getUserAttributes(AppMetadata a, boolean b) { return hit(); }
        public byte[] getEventBytes(EventParcel e, String a) { return hit(); }
        public void addConditionalUserProperty(ConditionalUserPropertyParcel p, AppMetadata a) { hit(); }
        public void clearConditionalUserProperty(ConditionalUserPropertyParcel p) { hit(); }
        public List<ConditionalUserPropertyParcel> getConditionalUserProperties(String a, String b, String c) { return hit(); }
        public void handleAppInfo(AppMetadata a) { hit(); }
        public void setDefaultEventParameters(Bundle b, AppMetadata a) { hit(); }
        public List<UserAttributeParcel> queryUserAttributes(String a, String b, boolean c, AppMetadata d) { return hit(); }
        public List<UserAttributeParcel> getUserAttributesByOrigin(String a, String b, String c, boolean d) { return hit(); }
        public List<ConditionalUserPropertyParcel> getConditionalUserPropertiesForApp(String a, String b, AppMetadata c) { return hit(); }
        public void beginSession(AppMetadata a) { hit(); }
    }
}
