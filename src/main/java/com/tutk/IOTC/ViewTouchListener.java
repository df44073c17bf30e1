/*
 * Touch handler for VideoMonitor: told of attach and detach, supplies the scaling matrix, reset
 * after each rescale.
 */
package com.tutk.IOTC;

import android.graphics.Matrix;
import android.view.View;

public abstract class ViewTouchListener implements View.OnTouchListener {
    public abstract void setCamera(Camera camera, int avChannel);
    public abstract void resetScaleReference();
    public abstract Matrix getScaleMatrix();

}
