/*
 * Carries a label, three flags and an Android Context through a parcel. writeToParcel writes
 * fields 1 to 5, and ContextCreator reads them back into the package-private constructor.
 */
package app.util;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

public final class ParcelableContext extends AbstractSafeParcelable {
  /**
   * Parcel readers use this creator to rebuild instances with the same field ids.
   */
  public static final Parcelable.Creator<ParcelableContext> CREATOR = new ContextCreator();
  private final String label;
  private final boolean primaryFlag;
  private final boolean secondaryFlag;
  private final Context context;
  private final boolean extraFlag;

  ParcelableContext(String label, boolean primaryFlag, boolean secondaryFlag, IBinder binder, boolean extraFlag) {
    this.label = label;
    this.primaryFlag = primaryFlag;
    this.secondaryFlag = secondaryFlag;
    // The context travels as a binder: the constructor unwraps the IObjectWrapper behind it, and
    // writeToParcel wraps the context again, so both ends must agree that field 4 holds that
    // binder.
    this.context = (Context)ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(binder));
    this.extraFlag = extraFlag;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeString(parcel, 1, this.label, false);
    SafeParcelWriter.writeBoolean(parcel, 2, this.primaryFlag);
    SafeParcelWriter.writeBoolean(parcel, 3, this.secondaryFlag);
    SafeParcelWriter.writeIBinder(parcel, 4, (IBinder) ObjectWrapper.wrap(this.context), false);
    SafeParcelWriter.writeBoolean(parcel, 5, this.extraFlag);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
