/*
 * Carries a version and an account record across a Parcel in the safe-parcel format: writeToParcel
 * writes field 1 as the version and field 2 as the record inside an object header, and
 * AccountAccessResponseCreator reads the same ids back. SignInServiceClient.resolveAccount sends
 * one.
 */
package auth.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zat;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class AccountAccessResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountAccessResponse> CREATOR = new AccountAccessResponseCreator();
    final int version;
    final zat accountRecord;

    AccountAccessResponse(int version, zat accountRecord) {
        this.version = version;
        this.accountRecord = accountRecord;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.version);
        // With the last argument false, a null record writes no field 2, and the creator then
        // leaves its record null.
        SafeParcelWriter.writeParcelable(parcel, 2, this.accountRecord, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
