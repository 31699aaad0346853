/*
 * Decodes a SignInResponse from a SafeParcel parcel, reading fields by id until the object's end.
 */
package auth.signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * {@link SignInResponse} parcel creator: field 1 is the version, 2 the result code and 3 the
 * resolution intent.
 */
public final class SignInResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        // Absent fields default to version 0, result code 0 and no intent.
        int version = 0;
        int resultCode = 0;
        Intent intent = null;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(in, header);
                    break;
                case 2:
                    resultCode = SafeParcelReader.readInt(in, header);
                    break;
                case 3:
                    // The intent is nested as its own parcelable and is read with Intent.CREATOR.
                    intent = SafeParcelReader.createParcelable(in, header, Intent.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped, so a response written with extra fields still
                    // decodes.
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }
        // Throws when the position does not land exactly on end, rejecting a truncated or overlong
        // object.
        SafeParcelReader.ensureAtEnd(in, end);
        return new SignInResponse(version, resultCode, intent);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed, so the array holds SignInResponse objects rather than plain Objects.
        return new SignInResponse[size];
    }
}
