package auth.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import account.AccountRequest;
import parcel.BaseParcelable;
import parcel.ParcelWriter;

/**
 * Written as field 1 (version) and field 2 (account record). AccountAccessResponseCreator reads
 * the same tags.
 */
public final class AccountAccessResponse extends BaseParcelable {
    public static final Parcelable.Creator<AccountAccessResponse> CREATOR = new AccountAccessResponseCreator();
    final int version;
    final AccountRequest accountRecord;

    AccountAccessResponse(int version, AccountRequest accountRecord) {
        this.version = version;
        this.accountRecord = accountRecord;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeInt(parcel, 1, this.version);
        ParcelWriter.writeParcelable(parcel, 2, this.accountRecord, flags, false);
        ParcelWriter.endObject(parcel, start);
    }
}
