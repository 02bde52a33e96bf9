/*
 * Shows the image fitted and centred in the view, with a separate zoom-and-pan matrix on top that
 * the gestures edit. Every change ends in updateImageMatrix, which rebuilds the fit from the
 * current drawable and view size and appends the zoom. A size change therefore keeps the zoom,
 * while setImageDrawable clears it. The zoom level is read back from the matrix's x scale, where 1
 * means fitted.
 */
package com.galdelio.common.view.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted to the view and lets the user zoom it (pinch, or double
 * tap to toggle 2x) and move it around while zoomed.
 */
@SuppressLint("AppCompatCustomView")
public class PhotoView extends ImageView {

    private static final float MAX_SCALE = 3.0f;
    private static final float DOUBLE_TAP_SCALE = 2.0f;

    // The zoom and pan on top of the fit-center placement.
    private final Matrix zoomMatrix = new Matrix();
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view draws through setImageMatrix only with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getZoom() > 1.0f) {
                    // Scroll distances run against the finger's movement, so they are negated to
                    // drag the image along with it.
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    updateImageMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above fitted goes back to fitted; otherwise it zooms 2x around the tap.
                if (getZoom() > 1.0f) {
                    zoomMatrix.reset();
                    updateImageMatrix();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called by the ImageView constructor before the fields exist.
        if (scaleDetector != null) {
            zoomMatrix.reset();
            updateImageMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture, moves and lifts, coming to both detectors.
        return true;
    }

    /**
     * Zooms around the focus point, keeping the total zoom between 1 (fitted) and MAX_SCALE.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        float zoom = getZoom();
        // Clamps the step so the total stays between 1 and MAX_SCALE: at zoom 2.5 a pinch factor
        // of 1.5 is cut to 3 / 2.5 = 1.2.
        factor = Math.max(1.0f / zoom, Math.min(factor, MAX_SCALE / zoom));
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        // Zooming out around a focus point can leave an offset at zoom 1; the reset recentres the
        // fitted image.
        if (getZoom() <= 1.0f) {
            zoomMatrix.reset();
        }
        updateImageMatrix();
    }

    private float getZoom() {
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void updateImageMatrix() {
        Drawable drawable = getDrawable();
        // Before layout or without a measurable drawable there is nothing to fit; onSizeChanged
        // and setImageDrawable call this again later.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // The zoom is applied after the fit, so it works in view coordinates, the same ones the
        // gesture focus points use.
        matrix.postConcat(zoomMatrix);
        setImageMatrix(matrix);
    }
}
