/*
 * Rebuilds an AccountAccessResponse from the safe-parcel layout its writeToParcel produces.
 * createFromParcel walks field headers up to the end position from the object header, taking id 1
 * as the version and id 2 as the record, and skips any other id so extra fields do not break
 * reading. Fields that never appear keep their defaults, 0 and null.
 */
package auth.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zat;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * {@link AccountAccessResponse} parcel creator
 */
public final class AccountAccessResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        int version = 0;
        zat accountRecord = null;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(in, header);
                    break;

                case 2:
                     accountRecord = SafeParcelReader.createParcelable(in, header, zat.CREATOR);
                     break;

                default:
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }
        // Checks that reading stopped exactly at the object's end before the instance is built.
        SafeParcelReader.ensureAtEnd(in, end);
        return new AccountAccessResponse(version, accountRecord);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountAccessResponse[size];
    }
}
