package com.zentetor.flirone.sdk.measurements;

import com.zentetor.flirone.sdk.FlirImage;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * In a FLIR image, there can be measurements. In the SDK,
 * a <tt>Measurement<tt/> is an object representation of a point or area within an image
 * from which a {@link #getTemperature()} value is available.
 */
public abstract class Measurement {
    static {
        // The library must be loaded before initNative or any other native method is called, so
        // this order cannot change.
        System.loadLibrary("systemimage");
        initNative();
    }

    private static native void initNative();

    /**
     * -1 marks a measurement with no native counterpart, or one that was removed.
     * refreshTemperature does nothing while the id is negative.
     */
    int id = -1;
    private boolean mIsSelected;
    protected long mImagePointer = 0; // Native pointer to the FlirImage.
    private long mNativePointer = 0;
    private String label = null;
    private double mTemperature;
    /**
     * -1 means the position has not been fetched yet. getX and getY then read it from native code
     * on demand.
     */
    protected int mXPos = -1;
    protected int mYPos = -1;
    /**
     * Weak references keep this measurement from holding listeners alive. Cleared entries are
     * dropped in notifyListeners.
     */
    private List<WeakReference<OnMeasurementChangeListener>> onMeasurementChangeListenerList = new LinkedList<>();

    Measurement() {
        id = createNative();
        setLabel("");
    }

    Measurement(long pointer) {
        mImagePointer = pointer;

        id = createNative();
        setLabel("");
    }

    /**
     * Wraps an existing native measurement by id. Nothing is created and no label is set; getLabel
     * loads the label lazily.
     */
    Measurement(long pointer, int pId) {
        this.mImagePointer = pointer;
        id = pId;
    }

    Measurement(FlirImage flirImage) {
        mImagePointer = getImageNativePointer(flirImage);
        id = createNative();
        setLabel("");

        // Registers the new measurement with the image only after the native id has been assigned.
        flirImage.getMeasurements().add(this);
        flirImage.onMeasurementsChanged();
    }

    /**
     * Adds a {@link OnMeasurementChangeListener} to listen to changes in this <tt>Measurement<tt/>.
     *
     * @param listener a <tt>OnMeasurementChangeListener</tt>
     */
    public synchronized void addOnMeasurementChangeListener(OnMeasurementChangeListener listener) {
        onMeasurementChangeListenerList.add(new WeakReference<>(listener));
    }

    /**
     * Returns true if the given x,y position lies within this measurement
     *
     * @param pX Given x position
     * @param pY Given y position
     * @return true if the given point lies within this measurement
     */
    public boolean containsPoint(int pX, int pY) {
        return getX() == pX && getY() == pY;
    }

    /**
     * Returns true if the given x,y position lies within this measurement
     *
     * @param pX Given x position
     * @param pY Given y position
     * @param tolerance Toleranceas as a radius from the measurement's position.
     * @return true if the given point lies within this measurement
     */
    public boolean containsPoint(int pX, int pY, int tolerance) {
        // Zero or negative tolerance falls back to an exact pixel match.
        if (tolerance <= 0) {
            return containsPoint(pX, pY);
        }

        int xPos = getX();
        int yPos = getY();

        // The test area is a square, not a circle. With tolerance 2 at (10,10), any point from 8
        // to 12 on both axes matches, including the corner (12,12).
        return xPos-tolerance <= pX && xPos + tolerance >= pX &&
                yPos - tolerance <= pY && yPos + tolerance >= pY;
    }

    abstract int createNative();

    /**
     * @return The id for this <tt>Measurement</tt>
     */
    public int getId() {
        return id;
    }

    /**
     * @return The label for this <tt>Measurement</tt>
     */
    public String getLabel() {
        // A null label means not loaded yet. After the first native read the result is cached.
        if (label == null) {
            label = getLabelNative(id);
        }
        return label;
    }

    protected abstract String getLabelNative(int pId);

    /**
     * @return The temperature for this <tt>Measurement</tt>
     */
    public double getTemperature() {
        // Every call queries native code and may notify listeners.
        refreshTemperature();
        return mTemperature;
    }

    abstract double getTemperatureNative(int pId);

    /**
     * @return The x coordinate for this <tt>Measurement</tt>
     */
    public int getX() {
        // While native code keeps returning a negative value, the lookup is retried on every call.
        // Callers never see a value below 0.
        if (mXPos  < 0) {
            mXPos = getXPosNative(id);
        }
        return Math.max(0, mXPos);
    }

    protected abstract int getXPosNative(int pId);

    /**
     * @return The y coordinate for this <tt>Measurement</tt>
     */
    public int getY() {
        if (mYPos < 0) {
            mYPos = getYPosNative(id);
        }
        return Math.max(0, mYPos);
    }

    protected abstract int getYPosNative(int pId);

    /**
     * Returns <tt>true</tt> if this <tt>Measurement</tt> is selected, otherwise <tt>false</tt>
     *
     * @return <tt>true</tt> if selected, otherwise,  <tt>false</tt>.
     */
    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * Callbacks run while this object's lock is held, and they share that lock with listener add
     * and remove. Cleared references are removed through the iterator during the walk.
     */
    protected synchronized void notifyListeners() {
        Iterator<WeakReference<OnMeasurementChangeListener>> iter = onMeasurementChangeListenerList.iterator();

        while (iter.hasNext()) {
            OnMeasurementChangeListener measurementChangeListener = iter.next().get();

            if (measurementChangeListener == null) {
                iter.remove();
            } else {
                measurementChangeListener.onMeasurementChanged(this);
            }
        }
    }

    private native long getImageNativePointer(FlirImage flirImage);

    /**
     * Fetches the temperature from native code and notifies listeners if it changed.
     */
    public void refreshTemperature() {
        // The id is copied locally so a concurrent remove() cannot change it between the check and
        // the native call.
        int currentId = id;
        if (currentId >= 0) {
            double temperature = getTemperatureNative(currentId);
            // The comparison is exact. mTemperature starts at 0.0, so a first reading of exactly
            // 0.0 does not notify listeners.
            if (temperature != mTemperature) {
                setTemperature(temperature);
            }
        }
    }

    public void remove() {
        removeNative(id);
        // Later temperature refreshes become no-ops. Other native calls will receive -1.
        id = -1;
    }

    protected abstract void removeNative(int pId);

    /**
     * Removes a {@link OnMeasurementChangeListener} from this <tt>Measurement<tt/>.
     *
     * @param listener a <tt>OnMeasurementChangeListener</tt>
     */
    public synchronized void removeOnMeasurementChangeListener(OnMeasurementChangeListener listener) {
        Iterator<WeakReference<OnMeasurementChangeListener>> iter = onMeasurementChangeListenerList.iterator();

        while (iter.hasNext()) {
            // listener must not be null. Only the first matching entry is removed.
            if (listener.equals(iter.next().get())) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * Sets the label for this <tt>Measurement</tt>
     *
     * @param label the label for this <tt>Measurement</tt>
     */
    public void setLabel(String label) {
        // A null label is ignored. The cache is re-read from native code so it matches what was
        // stored. On an exception the previous cached label stays.
        if (label != null) {
            try {
                setLabelNative(label, id);
                this.label = getLabelNative(id);
            } catch (Exception ignored) {
            }
        }
    }

    protected abstract void setLabelNative(String label, int pId);

    /**
     * Sets the x and y position attribtes
     *
     * @param x the x position, clamped to 0 or more
     * @param y the y position, clamped to 0 or more
     */
    public synchronized void setPosition(int x, int y) {
        // Negative coordinates are clamped to 0 before they are cached and passed to native code.
        mXPos = Math.max(x, 0);
        mYPos = Math.max(y, 0);
        setPositionNative(id, mXPos, mYPos);
    }

    /**
     * Sets the position based on the given coordinates. It's up to each measurement type to decide which of these points to use to update x and y.
     *
     * @param posX1 Start x position
     * @param posY1 Start y position
     * @param posX2 End x position
     * @param posY2 End y position
     */
    public void setPosition(int posX1, int posY1, int posX2, int posY2) {
        // Uses the top-left corner of the two points. For example, (30,5) and (10,20) give (10,5).
        setPosition(Math.min(posX1, posX2), Math.min(posY1, posY2));
    }

    protected abstract void setPositionNative(int pId, int xPos, int yPos);

    /**
     * Sets whether this <tt>Measurement</tt> is selected or not.
     *
     * @param selected whether to select the <tt>Measurement</tt> or not
     */
    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    protected void setTemperature(double pTemperature) {
        // Listeners are notified on every call, even when the value is unchanged.
        mTemperature = pTemperature;
        this.notifyListeners();
    }

    public abstract void ResetSettings();

    @Override
    public String toString() {
        // The getters used here may trigger native lookups for an unfetched position or label.
        SerialPojo serialPojo = new SerialPojo();
        serialPojo.id = id;
        serialPojo.X = getX();
        serialPojo.Y = getY();
        serialPojo.label = getLabel();
        Gson serializer = new Gson();
        return serializer.toJson(serialPojo);
    }

    protected class SerialPojo {
        public String label;
        public int id;
        public int X;
        public int Y;
    }
}
