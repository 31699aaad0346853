package auth.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import account.AccountRequest;
import parcel.ParcelReader;

/**
 * {@link AccountAccessResponse} parcel creator
 */
public final class AccountAccessResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = ParcelReader.readObjectHeader(in);
        int version = 0;
        AccountRequest accountRecord = null;
        // Reads tagged fields until the object end, in any order. Unknown tags are skipped, and
        // missing fields keep their defaults of 0 and null.
        while (in.dataPosition() < end) {
            int idx = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(idx)) {
                case 1:
                    version = ParcelReader.readInt(in, idx);
                    break;

                case 2:
                     accountRecord = ParcelReader.readParcelable(in, idx, AccountRequest.CREATOR);
                     break;

                default:
                    ParcelReader.skipField(in, idx);
            }
        }
        ParcelReader.ensureAtEnd(in, end);
        return new AccountAccessResponse(version, accountRecord);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountAccessResponse[size];
    }
}
