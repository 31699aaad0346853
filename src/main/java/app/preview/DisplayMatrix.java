/*
 * Pairs the Display given at construction with a Matrix of its own.
 */
package app.preview;

import android.graphics.Matrix;
import android.view.Display;

public class DisplayMatrix {

    private final Matrix matrix = new Matrix();
    private final Display display;

    public DisplayMatrix(Display display) {
        this.display = display;
    }

}
