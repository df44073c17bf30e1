/*
 * Turns touches on a VideoMonitor, which must be a TextureView because it is cast to one, into
 * pinch zoom, panning of the zoomed picture, tap clicks and fling pan/tilt commands. One Matrix is
 * the shared state: the scale listener scales it about the pinch focus, onTouch shifts it while
 * dragging, and each clamps it and pushes it to the monitor through setTransform. onTouch hands
 * every event to both detectors first, then follows the centroid of the pointers so a pan does not
 * jump when fingers are added or lifted. Flings send commands only when the picture is not zoomed
 * and setCamera has supplied a camera and a non-negative channel.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

import com.tutk.IOTC.command.CommandPtz;

public class ViewGestureListener extends ViewTouchListener {

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 5.0f;

    private final VideoMonitor monitor;
    private Camera camera;
    /**
     * -1 until setCamera runs; flings send nothing while it is negative.
     */
    private int channel = -1;
    private ScaleGestureDetector scaleDetector = null;
    private GestureDetector gestureDetector = null;
    /**
     * Pointer count from the previous event; when it changes, the pan reference point is reset.
     */
    private int pointerCount;
    private float lastX;
    private float lastY;
    private boolean allowVerticalScroll = true;
    private boolean allowHorizontalScroll = true;
    /**
     * Set by any onScale during the current gesture and cleared on ACTION_DOWN; it blocks flings
     * and cancels a pending click.
     */
    private boolean scaled = false;
    /**
     * Captured by resetScaleReference; getCurrentScale only uses it to pick which axis scale to
     * read.
     */
    private float initialScale = 1.0f;
    private float initialScaleY = 1.0f;

    private final PointF downPoint = new PointF();
    private boolean clickPending = false;
    private final Matrix matrix = new Matrix();
    /**
     * Scratch array reused by every getValues call to avoid allocating per event.
     */
    private final float[] matrixValues = new float[9];

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaled = true;
            float currentScale = getCurrentScale();
            float scaleFactor = detector.getScaleFactor();
            // Applies only when zooming in below MAX_SCALE or zooming out above 1. For example,
            // scale 4.5 with factor 1.2 would give 5.4, so the factor is cut to 5 / 4.5 ≈ 1.11 and
            // the result lands exactly on 5.
            if ((currentScale < MAX_SCALE && scaleFactor > 1.0f) || (currentScale > 1.0f && scaleFactor < 1.0f)) {
                if (scaleFactor * currentScale < MIN_SCALE) {
                    scaleFactor = MIN_SCALE / currentScale;
                }
                if (scaleFactor * currentScale > MAX_SCALE) {
                    scaleFactor = MAX_SCALE / currentScale;
                }
                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                // Refits the content after scaling so a zoom-out can't leave a gap at an edge.
                fitContentToView();
                monitor.setTransform(matrix);
            }
            float scale = getCurrentScale();
            LogUtils.v("ViewMonitorListener", "onScale", "scale = " + scale);
            // The listener gets the scale on every onScale call, even when no change was applied.
            if (monitor.getSimpleMonitorListener() != null) {
                monitor.getSimpleMonitorListener().onScale(scale);
            }
            return true;
        }
    };

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        // One command builder is reused for every fling.
        private final CommandPtz ptz = new CommandPtz();

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are ignored while zoomed in or after a pinch in the same gesture, so a fast
            // pan of the zoomed picture doesn't move the camera.
            if (scaled || getCurrentScale() > 1.0f) {
                return false;
            }
            byte[] buf = null;
            String nebulaCmd = null;
            // Branches are tried in order left, right, up, down; the first with more than 100 px
            // of travel wins. For example, moving from x 400 to x 250 is 150 px and takes the left
            // branch even if the finger also moved vertically. The numeric codes are passed
            // through to CommandPtz as they stand.
            if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 0) {
                nebulaCmd = ptz.nebulaRequest(3, 8);
                buf = ptz.request(channel, 3, 8);
                LogUtils.v("ViewMonitorListener", "onFling", "left");
            } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 0) {
                nebulaCmd = ptz.nebulaRequest(6, 8);
                buf = ptz.request(channel, 6, 8);
                LogUtils.v("ViewMonitorListener", "onFling", "right");
            } else if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 0) {
                nebulaCmd = ptz.nebulaRequest(1, 8);
                buf = ptz.request(channel, 1, 8);
                LogUtils.v("ViewMonitorListener", "onFling", "up");
            } else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 0) {
                nebulaCmd = ptz.nebulaRequest(2, 8);
                buf = ptz.request(channel, 2, 8);
                LogUtils.v("ViewMonitorListener", "onFling", "down");
            }

            // Both command forms are built before this check but are only sent when a camera and
            // channel are set.
            if (camera == null || channel < 0) {
                return false;
            }
            boolean nebula = camera.isNebula();
            // Nebula cameras get the string command; others get the binary buffer on the channel.
            // Nothing is sent when the fling matched no direction.
            if (nebula && !TextUtils.isEmpty(nebulaCmd)) {
                camera.TK_nebulaSendData(nebulaCmd, 5000);
            } else if (!nebula && buf != null) {
                camera.TK_sendIOCtrlToChannel(channel, ptz.getRequestType(), buf);
            }
            return false;
        }
    };

    public ViewGestureListener(Context context, VideoMonitor monitor) {
        this.monitor = monitor;
        initDetectors(context);
    }

    private void initDetectors(Context context) {
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    /**
     * Per axis: content at least as big as the view is slid so no gap shows at either edge, and
     * content smaller than the view is centered. For example, an 800 px wide picture spanning 50
     * to 850 in a 1000 px view gets dx = 500 - 850 + 400 = 50 and ends up at 100 to 900.
     */
    private void fitContentToView() {
        RectF rect = getDisplayRect();
        float dx = 0, dy = 0;
        int viewWidth = ((TextureView) monitor).getWidth();
        int viewHeight = ((TextureView) monitor).getHeight();

        // Update horizontal scroll
        if (rect.width() >= viewWidth) {
            if (rect.left > 0) {
                dx = -rect.left;
            }
            if (rect.right < viewWidth) {
                // Checked after the left edge, so when both edges show a gap, this shift wins.
                dx = viewWidth - rect.right;
            }
        }

        // Update vertical scroll
        if (rect.height() >= viewHeight) {
            if (rect.top > 0) {
                dy = -rect.top;
            }
            if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
        }

        // Center smaller content
        if (rect.width() < viewWidth) {
            dx = viewWidth * 0.5f - rect.right + rect.width() * 0.5f;
        }
        if (rect.height() < viewHeight) {
            dy = viewHeight * 0.5f - rect.bottom + rect.height() * 0.5f;
        }

        matrix.postTranslate(dx, dy);
    }

    /**
     * Called after a pan. It keeps each axis that may scroll inside the view, and axes that can't
     * scroll are left alone. overHeight and overWidth are half the gap between the mapped size and
     * the view size times getCurrentScale; they are 0 when the two axis scales are equal, and then
     * only the plain edge checks move the content.
     */
    private void clampToEdges() {
        RectF rect = getDisplayRect();
        float dx = 0, dy = 0;
        float viewWidth = ((TextureView) monitor).getWidth();
        float viewHeight = ((TextureView) monitor).getHeight();
        float currentScale = getCurrentScale();

        // Check vertical bounds
        if (allowVerticalScroll) {
            if (rect.top > 0) {
                dy = -rect.top;
            } else {
                float overHeight = (rect.height() - (viewHeight * currentScale)) / 2f;
                if (rect.top + overHeight > 0) {
                    dy = -(rect.top + overHeight);
                }
            }

            // Runs after the top check and overwrites dy when the bottom shows a gap.
            if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            } else {
                float belowHeight = (rect.height() - (viewHeight * currentScale)) / 2f;
                if (rect.bottom - viewHeight - belowHeight < 0) {
                    dy = -(rect.bottom - viewHeight - belowHeight);
                }
            }
        }

        // Check horizontal bounds
        if (allowHorizontalScroll) {
            if (rect.left > 0) {
                dx = -rect.left;
            } else {
                float overWidth = (rect.width() - (viewWidth * currentScale)) / 2f;
                if (rect.left + overWidth > 0) {
                    dx = -(rect.left + overWidth);
                }
            }

            if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            } else {
                float belowWidth = (rect.width() - (viewWidth * currentScale)) / 2f;
                if (rect.right - viewWidth - belowWidth < 0) {
                    dx = -(rect.right - viewWidth - belowWidth);
                }
            }
        }

        matrix.postTranslate(dx, dy);
    }

    /**
     * Maps the view's own bounds through the matrix to give where the content lies in view
     * coordinates. For example, scale 2 about the origin on a 500x300 view gives 0,0,1000,600.
     */
    private RectF getDisplayRect() {
        RectF rect = new RectF();
        rect.set(0, 0, ((TextureView) monitor).getWidth(), ((TextureView) monitor).getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    @Override
    public void setCamera(Camera camera, int channel) {
        this.camera = camera;
        this.channel = channel;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Both detectors see each event before the handling below, so scaled already reflects this
        // event.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        // Centroid of all pointers. For example, two fingers at x 100 and 300 give cx 200.
        float x = 0, y = 0;
        int pointCount = event.getPointerCount();
        for (int i = 0; i < pointCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        float cx = x / (float) pointCount;
        float cy = y / (float) pointCount;
        // When the number of fingers changes, the centroid jumps; resetting the last point makes
        // the next move delta start at zero.
        if (pointCount != pointerCount) {
            lastX = cx;
            lastY = cy;
        }
        this.pointerCount = pointCount;

        // Content bounds before this event's pan; each case below compares them with the view
        // size.
        RectF rect = getDisplayRect();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scaled = false;
                clickPending = true;
                // Keep the parent from intercepting touches while the zoomed content is larger than the view
                if (rect.width() > ((TextureView) monitor).getWidth()
                        || rect.height() > ((TextureView) monitor).getHeight()) {
                    ((TextureView) monitor).getParent().requestDisallowInterceptTouchEvent(true);
                }
                downPoint.set(event.getX(), event.getY());
                break;
            // UP and CANCEL reset the count and then fall through into the POINTER_UP handling, so
            // a pending click also fires on cancel.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerCount = 0;
            case MotionEvent.ACTION_POINTER_UP:
                // A click fires on the first finger lift if no movement or zoom cleared it, and
                // fires only once per gesture.
                if (clickPending) {
                    clickPending = false;
                    if (monitor.getSimpleMonitorListener() != null) {
                        monitor.getSimpleMonitorListener().onClick();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (rect.width() > ((TextureView) monitor).getWidth()
                        || rect.height() > ((TextureView) monitor).getHeight()) {
                    ((TextureView) monitor).getParent().requestDisallowInterceptTouchEvent(true);
                }
                float dx = cx - lastX;
                float dy = cy - lastY;
                // Both axes are enabled again on each move, then turned off below for an axis
                // where the content is smaller than the view, which also zeroes that delta.
                allowVerticalScroll = true;
                allowHorizontalScroll = true;
                float currentScale = getCurrentScale();
                if (rect.width() < ((TextureView) monitor).getWidth()) {
                    dx = 0;
                    allowHorizontalScroll = false;
                }
                if (rect.height() < ((TextureView) monitor).getHeight()) {
                    dy = 0;
                    allowVerticalScroll = false;
                }
                // The finger delta is multiplied by the current scale. For example, a 10 px drag
                // at scale 2 moves the content 20 px.
                matrix.postTranslate(dx * currentScale, dy * currentScale);
                clampToEdges();
                monitor.setTransform(matrix);
                lastX = cx;
                lastY = cy;

                PointF movePoint = new PointF();
                movePoint.set(event.getX(), event.getY());
                // Movement over 10 px along either axis, or a zoom, cancels the click.
                int moveX = (int) movePoint.x - (int) downPoint.x;
                if (Math.abs(moveX) > 10 || Math.abs((int) movePoint.y - (int) downPoint.y) > 10 || scaled) {
                    clickPending = false;
                }
                break;
        }
        return true;
    }

    @Override
    public final void resetScaleReference() {
        matrix.getValues(matrixValues);
        initialScale = matrixValues[Matrix.MSCALE_X];
        initialScaleY = matrixValues[Matrix.MSCALE_Y];
    }

    @Override
    public Matrix getScaleMatrix() {
        // Returns the live matrix, not a copy, so changes made by the caller affect the next
        // transform pushed to the monitor.
        return matrix;
    }

    protected float getCurrentScale() {
        matrix.getValues(matrixValues);
        // Returns the matrix's absolute X scale when initialScale is 1 and its Y scale otherwise;
        // the value is not relative to the reference scale.
        return initialScale == 1.0f ? matrixValues[Matrix.MSCALE_X] : matrixValues[Matrix.MSCALE_Y];
    }
}
