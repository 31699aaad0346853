/*
 * Checks the sign-in parcelables with the shared read-back helper, then drives SignInServiceClient
 * against a fake service binder. The fake checks the service interface token, records the
 * transaction code and the request's version, and calls straight back into the callbacks binder it
 * was sent. The callback adapter then records the delivered result, so the list holds the three
 * steps in the order they ran.
 */
package auth.signin.internal;

import static app.util.UtilPartsTest.assertReadsBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInPartsTest {

    @Test
    public void parcelablesReadBackThroughTheirCreators() throws Exception {
        assertReadsBack(new AccountAccessResponse(1, new zat(new Account("user@example.com", "com.google"), 2, null)),
                AccountAccessResponse.CREATOR);
        assertReadsBack(new AuthAccountResult(1, new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), null),
                AuthAccountResult.CREATOR);
        assertReadsBack(new SignInResponse(2, 4, new Intent("sign-in")), SignInResponse.CREATOR);
        assertReadsBack(new GrantedScopes(Arrays.asList("email", "profile"), "id-token"), GrantedScopes.CREATOR);
    }

    @Test
    public void serviceClientAndCallbacksExchangeThroughABinder() throws Exception {
        List<Object> seen = new ArrayList<>();
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.signin.internal.ISignInService");
                seen.add(code);
                // Skips the int written ahead of the parcelable, which by AIDL convention marks it
                // as non-null.
                data.readInt();
                seen.add(AccountAccessResponse.CREATOR.createFromParcel(data).version);
                IBinder callbacks = data.readStrongBinder();
                Parcel call = Parcel.obtain();
                call.writeInterfaceToken("com.google.android.gms.signin.internal.ISignInCallbacks");
                // The same non-null marker must precede the result written for the callbacks, or
                // the reading side would take the result's first field as the marker.
                call.writeInt(1);
                new AuthAccountResult(1, new ConnectionResult(ConnectionResult.SUCCESS), null).writeToParcel(call, 0);
                try {
                    // A binder in the same process runs onTransact on the calling thread, so the
                    // callback has fired before resolveAccount returns and the list order is
                    // fixed.
                    callbacks.transact(8, call, Parcel.obtain(), 0);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                // Marks the reply as having no exception, which a generated proxy checks before it
                // returns.
                reply.writeNoException();
                return true;
            }
        };

        new SignInServiceClient(service).resolveAccount(new AccountAccessResponse(3, null), new SignInCallbackAdapter() {
            @Override
            public void onAccountResolved(AuthAccountResult result) {
                seen.add(result.getConnectionResult());
            }
        });
        // Expected order: transaction code 12, then the request version 3, then the result
        // delivered through the callback.
        assertEquals(Arrays.asList(12, 3, new ConnectionResult(ConnectionResult.SUCCESS)), seen);
        assertTrue(((ConnectionResult) seen.get(2)).isSuccess());
    }
}
