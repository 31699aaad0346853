/*
 * Builds outgoing calls for the sign-in service interface named in the constructor. Each method
 * takes a parcel from zaa(), writes its arguments in a fixed order and passes it to zac with a
 * call code: 7 for setSessionMode, 9 for saveAuthState and 12 for resolveAccount.
 */
package auth.signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;

public final class SignInServiceClient extends zaa {

    SignInServiceClient(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void setSessionMode(int mode) throws RemoteException {
        Parcel data = zaa();
        data.writeInt(mode);
        zac(7, data);
    }

    public final void saveAuthState(IAccountAccessor request, int scopes, boolean callingPackage) throws RemoteException {
        Parcel data = zaa();
        zac.zae(data, request);
        data.writeInt(scopes);
        zac.zac(data, callingPackage);
        zac(9, data);
    }

    public final void resolveAccount(AccountAccessResponse request, SignInCallbacks callback) throws RemoteException {
        Parcel data = zaa();
        // The argument order is the wire order, so the request must be written before the
        // callback.
        zac.zad(data, request);
        zac.zae(data, callback);
        zac(12, data);
    }
}
