package app.util;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.ParcelableBase;
import wrapper.BinderWrapper;
import wrapper.IBinderWrapper;

public final class ParcelableContext extends ParcelableBase {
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
    this.context = (Context)BinderWrapper.unwrap(IBinderWrapper.Stub.asInterface(binder));
    this.extraFlag = extraFlag;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int start = ParcelWriter.beginObject(parcel);
    ParcelWriter.writeString(parcel, 1, this.label, false);
    ParcelWriter.writeBoolean(parcel, 2, this.primaryFlag);
    ParcelWriter.writeBoolean(parcel, 3, this.secondaryFlag);
    ParcelWriter.writeBinder(parcel, 4, (IBinder) BinderWrapper.wrap(this.context), false);
    ParcelWriter.writeBoolean(parcel, 5, this.extraFlag);
    ParcelWriter.finishObject(parcel, start);
  }
}
