/*
 * Holds an image's measurements as a copy-on-write set and tells registered ModelListeners when a
 * measurement is added, removed or the set is cleared. add only accepts measurements with a
 * non-negative id. clear first releases each measurement's native side, which sets its id to -1.
 * The hasMaximum checks count members by type against per-type limits, so callers can ask them
 * before creating another measurement.
 */
package com.zentetor.flirone.sdk.measurements;

import com.zentetor.flirone.sdk.FrameRenderer;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MeasurementsModel extends CopyOnWriteArraySet<Measurement> {
    /**
     * Listeners are also kept in a copy-on-write set, so one may be added or removed while a
     * notification loop walks a snapshot.
     */
    private Set<ModelListener> listeners = new CopyOnWriteArraySet<>();
    public interface ModelListener {
        void onMeasurementAdded(Measurement mMeasurement);
        void onMeasurementRemoved(Measurement mMeasurement);
        void onCleared();
    }

    public static int getMaxSpots() {
        // A model string containing "BV8900" allows one spot; any other model allows five.
        if (FrameRenderer.getModel().contains("BV8900")) {
            return 1;
        }

        return 5;
    }

    @Override
    public boolean add(Measurement mMeasurement) {
        boolean isAdded = false;
        //
        // Ensure valid id and call add method in the super list
        //
        if (mMeasurement.getId() >= 0 && super.add(mMeasurement)) {
            isAdded = true;
        }

        if (isAdded) {
            for (ModelListener listener : listeners) {
                listener.onMeasurementAdded(mMeasurement);
            }
        }

        return isAdded;
    }
    public void addListener(ModelListener listener) {
        listeners.add(listener);
    }

    @Override
    public void clear() {
        Iterator<Measurement> iter = this.iterator();
        while (iter.hasNext()) {
            Measurement measurement = iter.next();
            // Frees the native measurement before the set drops it; remove(Object) below skips
            // this step and only takes the element out of the set.
            measurement.remove();
        }
        super.clear();
        for (ModelListener listener : listeners) {
            listener.onCleared();
        }
    }

    public boolean hasMaximumCircleMeasurements() {
        int count = 0;
        for (Measurement measurement : this) {
            if (measurement instanceof CircleMeasurement) {
                count++;
            }
        }

        // One circle is the limit; the line check and both rectangle checks likewise allow only
        // one.
        return count >= 1;
    }

    public boolean hasMaximumFullSceneMeasurement() {
        for (Measurement measurement : this) {
            if (measurement instanceof RectMeasurement) {
                if (((RectMeasurement) measurement).isFullScene()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasMaximumLineMeasurements() {
        int count = 0;
        for (Measurement measurement : this) {
            if (measurement instanceof LineMeasurement) {
                count++;
            }
        }

        return count >= 1;
    }

    public boolean hasMaximumRectMeasurement() {
        for (Measurement measurement : this) {
            if (measurement instanceof RectMeasurement) {
                if (((RectMeasurement) measurement).isFullScene() == false) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasMaximumSpotMeasurements() {
        int count = 0;
        for (Measurement measurement : this) {
            if (measurement instanceof SpotMeasurement) {
                count++;
            }
        }

        // For example, five spots against the default limit of 5 returns true.
        return count >= getMaxSpots();
    }

    @Override
    public boolean remove(Object o) {
        boolean isRemoved = super.remove(o);

        // The instanceof check guards the cast, since the set API accepts any Object.
        if (isRemoved && o instanceof Measurement) {
            for (ModelListener listener : listeners) {
                listener.onMeasurementRemoved((Measurement) o);
            }
        }

        return isRemoved;
    }

    public void removeListener(ModelListener listener) {
        listeners.remove(listener);
    }
}
