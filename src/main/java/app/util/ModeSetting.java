package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class ModeSetting extends AbstractSafeParcelable {
  public static final Parcelable.Creator<ModeSetting> CREATOR = new ModeSettingCreator();
  private final boolean enabled;
  private final String label;
  private final int modeIndex;

  ModeSetting(boolean enabled, String label, int modeIndex) {
    this.enabled = enabled;
    this.label = label;
    this.modeIndex = ModeMapper.fromIndex(modeIndex) - 1;
  }

  /**
   Get mode setting label.
   @return Label
   */
  public final String getLabel() {
    return this.label;
  }

  /**
   Get mode setting.
   @return Mode setting
   */
  public final int getMode() {
    return ModeMapper.fromIndex(this.modeIndex);
  }

  /**
   Get mode setting
   @return True if mode setting is enabled
   */
  public final boolean isEnabled() {
    return this.enabled;
  }

  /**
   Write mode setting (enabled, label, modeIndex) to a Parcel structure.
   @param parcel Parcel structure to write to
   @param flags Flags
   */
  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeBoolean(parcel, 1, this.enabled);
    SafeParcelWriter.writeString(parcel, 2, this.label, false);
    SafeParcelWriter.writeInt(parcel, 3, this.modeIndex);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
