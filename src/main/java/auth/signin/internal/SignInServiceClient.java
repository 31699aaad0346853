package auth.signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import account.AccountAccessor;
import ipc.BaseProxy;
import ipc.ParcelHelper;

/**
 * Each call writes its arguments in the order the service reads them, then sends them under a
 * fixed transaction code.
 */
public final class SignInServiceClient extends BaseProxy {

    SignInServiceClient(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void setSessionMode(int mode) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(mode);
        transact(7, data);
    }

    public final void saveAuthState(AccountAccessor request, int scopes, boolean callingPackage) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeStrongBinder(data, request);
        data.writeInt(scopes);
        ParcelHelper.writeBoolean(data, callingPackage);
        transact(9, data);
    }

    /**
     * The callback is sent as a strong binder so the service can call back into this process.
     */
    public final void resolveAccount(AccountAccessResponse requestCode, SignInCallbacks callback) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, requestCode);
        ParcelHelper.writeStrongBinder(data, callback);
        transact(12, data);
    }
}
