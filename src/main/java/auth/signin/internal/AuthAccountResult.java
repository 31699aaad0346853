/*
 * Holds the outcome of an account resolution: a version, a ConnectionResult and an account record,
 * the last two exposed by getters. It travels as safe-parcel fields 1, 2 and 3, which
 * AuthAccountResultCreator reads back under the same ids. SignInCallbacksStub unpacks one for code
 * 8 and passes it to onAccountResolved.
 */
package auth.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zav;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class AuthAccountResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AuthAccountResult> CREATOR = new AuthAccountResultCreator();
    final int version;
    private final ConnectionResult connectionResult;
    private final zav accountRecord;

    /**
     * Package-private, so instances come from the creator or this package; all three fields are
     * final.
     */
    AuthAccountResult(int version, ConnectionResult connectionResult, zav accountRecord) {
        this.version = version;
        this.connectionResult = connectionResult;
        this.accountRecord = accountRecord;
    }

    public final ConnectionResult getConnectionResult() {
        return this.connectionResult;
    }

    public final zav getAccountRecord() {
        return this.accountRecord;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.version);
        SafeParcelWriter.writeParcelable(parcel, 2, this.connectionResult, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 3, this.accountRecord, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
