/*
 * Checks that parcelable classes survive a write and read through their creators, and that a
 * dialog wrapper fragment shows its dialog. assertReadsBack is public and static so other test
 * classes can reuse it. It writes the object, rewinds the parcel, rebuilds the object through the
 * creator and compares each instance field, using flat to compare nested parcelables by their
 * marshalled bytes.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilPartsTest {

    /** Writes the parcelable, reads it back through the creator and compares every field. */
    public static void assertReadsBack(Parcelable original, Parcelable.Creator<?> creator) throws Exception {
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Object copy = creator.createFromParcel(parcel);
        // The read must consume exactly what was written: a creator that reads fewer or more
        // values than writeToParcel wrote leaves the position away from the data size.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        // Only fields declared on the object's own class are compared, and static fields such as
        // CREATOR are skipped.
        for (Field field : original.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            assertEquals(field.getName(), flat(field.get(original)), flat(field.get(copy)));
        }
    }

    /**
     * Nested parcelables are compared through their marshalled bytes, so two equal copies match
     * even when the type has no equals; other values go to assertEquals unchanged.
     */
    private static Object flat(Object value) {
        if (!(value instanceof Parcelable)) {
            return value;
        }
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable((Parcelable) value, 0);
        return Arrays.toString(parcel.marshall());
    }

    @Test
    public void parcelablesReadBackThroughTheirCreators() throws Exception {
        assertReadsBack(new FeatureVersion("thermal", 3, 7L), FeatureVersion.CREATOR);
        assertReadsBack(new ModeSetting(true, "spot", 2), ModeSetting.CREATOR);
        assertReadsBack(new ParcelableContext("com.zentetor.myflir", true, false,
                com.google.android.gms.dynamic.ObjectWrapper.wrap(RuntimeEnvironment.getApplication()).asBinder(), true),
                ParcelableContext.CREATOR);
    }

    @Test
    public void dialogWrapperFragmentShowsTheDialogItWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity);

        DialogWrapperFragment.newInstance(dialog, null).show(activity.getFragmentManager(), "error");
        // Runs the queued show transaction now, so the dialog is already showing when it is
        // checked.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(dialog.isShowing());
    }
}
