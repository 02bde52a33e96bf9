/*
 * Freehand drawing surface that builds one Path from touch events and writes it into a fixed-size
 * offscreen bitmap when the finger lifts. onDraw shows the bitmap with the live path drawn over
 * it. The path is not reset after a stroke, so it keeps every stroke until clear erases both.
 * getPaintBitmap returns a copy scaled to 320x480.
 */
package com.galdelio.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

public class PaintView extends View {

    private Bitmap bitmap;
    private Canvas canvas;
    private Path path;
    private Paint paint;
    private float lastX;
    private float lastY;
    private int width;
    private int height;

    /**
     * Told of every touch before the view handles it; may be null.
     */
    private TouchListener touchListener;

    /**
     * Width and height size the backing bitmap and must be positive, since Bitmap.createBitmap
     * rejects zero or negative sizes.
     */
    public PaintView(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
        initPaint();
    }

    public void setPaintTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        path = new Path();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onPaintTouch(event);
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                // Each down starts a new sub-path at the touch point, so separate strokes are not
                // joined.
                path.moveTo(lastX, lastY);
                break;
            case MotionEvent.ACTION_MOVE:
                lastX = x;
                lastY = y;
                // lastX and lastY are set to the point first, so the curve runs to the current
                // point with that same point as its control.
                path.quadTo(lastX, lastY, x, y);
                break;
            case MotionEvent.ACTION_UP:
                // The stroke is written into the bitmap and also stays in path, so onDraw draws it
                // again over the same pixels.
                canvas.drawPath(path, paint);
                break;
        }
        invalidate();
        // Returning true claims the gesture so move and up events keep arriving.
        return true;
    }


    public Bitmap getPaintBitmap() {
        return scaleBitmap(bitmap, 320, 480);
    }

    public Path getPath() {
        return path;
    }

    /**
     * 根据比例缩放图片
     *
     * @param origin 原图
     * @param newWidth  新图的宽
     * @param newHeight 新图的高
     * @return 新的bitmap
     */
    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int height = origin.getHeight();
        int width = origin.getWidth();
        float scaleWidth = ((float) newWidth) / width;
        // Example: 640x960 to 320x480 scales both axes by 0.5; differing ratios stretch the image.
        float scaleHeight = ((float) newHeight)/ height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        return newBM;
    }

    public void clear() {
        if (canvas != null) {
            path.reset();
            // CLEAR mode sets every pixel to transparent rather than painting color 0 over it.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            invalidate();
        }
    }


    public interface TouchListener {
        void onPaintTouch(MotionEvent ev);
    }
}
