/*
 * Parcelable Result holding a version, a result code and an optional resolution Intent. getStatus
 * reduces the code to success or cancel. writeToParcel writes version, code and intent as
 * safe-parcel fields 1, 2 and 3. CREATOR is a SignInResponseCreator, which SignInCallbacksStub
 * uses to unpack the response for code 3.
 */
package auth.signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResponse extends AbstractSafeParcelable implements Result {

    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();

    final int version;
    private int resultCode;
    private Intent resolutionIntent;

    /**
     * The default is version 2, result code 0 and no intent, so its status is success.
     */
    public SignInResponse() {
        this(2, 0, null);
    }

    SignInResponse(int version, int resultCode, Intent intent) {
        this.version = version;
        this.resultCode = resultCode;
        this.resolutionIntent = intent;
    }

    @Override
    public final Status getStatus() {
        // Result code 0 maps to Status.RESULT_SUCCESS, and any other code maps to Status.RESULT_CANCELED.
        return this.resultCode == 0 ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.version);
        SafeParcelWriter.writeInt(parcel, 2, this.resultCode);
        // With false, a null intent writes no field 3.
        SafeParcelWriter.writeParcelable(parcel, 3, this.resolutionIntent, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
