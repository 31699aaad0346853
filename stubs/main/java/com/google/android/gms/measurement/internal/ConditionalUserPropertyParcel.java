package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Play services measurement's conditional user property parcel (ConditionalUserPropertyParcel), a library that no registry serves.
 * The app only hands it through its measurement service stub, so it carries no fields.
 */
public final class ConditionalUserPropertyParcel implements Parcelable {
    public static final Creator<ConditionalUserPropertyParcel> CREATOR = new Creator<ConditionalUserPropertyParcel>() {
        @Override
        public ConditionalUserPropertyParcel createFromParcel(Parcel in) {
            // Reads nothing from the parcel; the library's class restores its fields from it.
            return new ConditionalUserPropertyParcel();
        }

        @Override
        public ConditionalUserPropertyParcel[] newArray(int size) {
            return new ConditionalUserPropertyParcel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
