package auth.signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import connection.ConnectionStatus;
import ipc.BaseStub;
import ipc.ParcelHelper;

/**
 * Binder stub. The descriptor string must match the one the remote caller uses.
 */
public abstract class SignInCallbacksStub extends BaseStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        AuthAccountResult res;
        switch (code) {
            case 3: {
                ConnectionStatus connectionResult = ParcelHelper.createParcelable(data, ConnectionStatus.CREATOR);
                SignInResponse resl = ParcelHelper.createParcelable(data, SignInResponse.CREATOR);
                break;
            }

            case 4:
            case 6: {
                Status status = ParcelHelper.createParcelable(data, Status.CREATOR);
                break;
            }
            case 7: {
                Status statusf = ParcelHelper.createParcelable(data, Status.CREATOR);
                GoogleSignInAccount result = ParcelHelper.createParcelable(data, GoogleSignInAccount.CREATOR);
                break;
            }
            case 8: {
                res = ParcelHelper.createParcelable(data, AuthAccountResult.CREATOR);
                this.onAccountResolved(res);
                break;
            }

            case 9: {
                GrantedScopes resas = ParcelHelper.createParcelable(data, GrantedScopes.CREATOR);
                break;
            }

            default:
                return false;
        }

        reply.writeNoException();
        return true;
    }
}
