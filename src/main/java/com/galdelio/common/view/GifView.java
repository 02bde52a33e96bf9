/*
 * Plays an animated GIF decoded into an android.graphics.Movie, scaled to fit the measure limits
 * and centred in the view. onMeasure works out the scale and size and onLayout the centring
 * offsets. onDraw picks the frame from elapsed uptime and, while playing and visible, schedules
 * the next frame, so the redraw loop stops on pause or when hidden. Pausing freezes movieTime, and
 * resuming shifts movieStartTime so playback continues from that frame.
 */
package com.galdelio.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.galdelio.common.R;

public class GifView extends View {
    private static final int DEFAULT_DURATION = 1000;//动画时长为0时使用的默认时长
    private int movieResId;
    private Movie movie;
    /**
     * Current frame position in milliseconds within the movie's duration.
     */
    private int movieTime;
    private float offsetX;
    private float offsetY;
    private volatile boolean paused;
    /**
     * Uptime at which frame 0 was shown; 0 means playback has not started yet.
     */
    private long movieStartTime;
    /**
     * Extra factor applied on top of the fit scale, read from the zoomScale attribute.
     */
    private float zoomScale = 1.0f;
    private float scale;
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Gate for the redraw loop; cleared when the view, its window or the screen is not shown.
     */
    private boolean visible = true;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.gifViewStyle);
    }

    public GifView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initAttributes(context, attributeSet, i);
    }

    @SuppressLint("NewApi")
    private void initAttributes(Context context, AttributeSet attributeSet, int i) {
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.GifView, i, R.style.Widget_GifView);
        movieResId = typedArray.getResourceId(R.styleable.GifView_gif, -1);
        paused = typedArray.getBoolean(R.styleable.GifView_paused, false);
        zoomScale = typedArray.getFloat(R.styleable.GifView_zoomScale, 1.0f);
        typedArray.recycle();
        // -1 means the gif attribute was absent, so the view measures to its minimum size until a
        // movie is set.
        if (movieResId != -1) {
            movie = Movie.decodeStream(getResources().openRawResource(movieResId));
        }
    }

    public void setMovieResource(int i) {
        movieResId = i;
        movie = Movie.decodeStream(getResources().openRawResource(movieResId));
        requestLayout();
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        requestLayout();
    }

    public Movie getMovie() {
        return movie;
    }

    /**
     * Only visible while paused, since onDraw recomputes movieTime on every frame while playing.
     */
    public void setMovieTime(int i) {
        movieTime = i;
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            // Example: paused at 300 ms and resumed at uptime 9000 gives a start of 8700, so the
            // next frame is again at 300 ms.
            movieStartTime = SystemClock.uptimeMillis() - ((long) movieTime);
        }
        invalidate();
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    protected void onMeasure(int i, int i2) {
        if (movie != null) {
            int movieWidth = movie.width();
            int movieHeight = movie.height();
            float maxWidthScale = 1.0f;
            // An UNSPECIFIED spec imposes no limit, and a movie smaller than the limit keeps a
            // factor of 1, so it is never enlarged here.
            if (MeasureSpec.getMode(i) != MeasureSpec.UNSPECIFIED) {
                int maxWidth = MeasureSpec.getSize(i);
                if (movieWidth > maxWidth) {
                    maxWidthScale = ((float) movieWidth) / ((float) maxWidth);
                }
            }
            float maxHeightScale = 1.0f;
            if (MeasureSpec.getMode(i2) != MeasureSpec.UNSPECIFIED) {
                int maxHeight = MeasureSpec.getSize(i2);
                if (movieHeight > maxHeight) {
                    maxHeightScale = ((float) movieHeight) / ((float) maxHeight);
                }
            }
            // Example: a 400x200 movie limited to at most 200x300 gives factors 2 and 1, so scale
            // 0.5 and 200x100 at zoom 1; taking the larger factor keeps both sides inside the
            // limits.
            scale = 1.0f / Math.max(maxWidthScale, maxHeightScale) * zoomScale;
            scaledWidth = (int) (((float) movieWidth) * scale);
            scaledHeight = (int) (((float) movieHeight) * scale);
            setMeasuredDimension(scaledWidth, scaledHeight);
            return;
        }
        setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        // Offsets are in view pixels; with a 300 px wide view and 200 px of content, offsetX is
        // 50.
        offsetX = ((float) (getWidth() - scaledWidth)) / 2.0f;
        offsetY = ((float) (getHeight() - scaledHeight)) / 2.0f;
        visible = getVisibility() == VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            // Only the playing branch posts another invalidate, so a paused view draws its frozen
            // frame once per outside invalidation.
            if (!paused) {
                updateMovieTime();
                drawMovie(canvas);
                postInvalidateIfVisible();
                return;
            }
            drawMovie(canvas);
        }
    }

    @SuppressLint("NewApi")
    private void postInvalidateIfVisible() {
        if (visible) {
            if (Build.VERSION.SDK_INT >= 16) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    private void updateMovieTime() {
        long uptimeMillis = SystemClock.uptimeMillis();
        // The first frame after a start stores the base time, so playback begins at frame 0.
        if (movieStartTime == 0) {
            movieStartTime = uptimeMillis;
        }
        int duration = movie.duration();
        // A duration of 0 would make the modulo throw, so DEFAULT_DURATION replaces it. Example:
        // start 5000, now 7300, duration 1000 gives movieTime 300.
        if (duration == 0) {
            duration = DEFAULT_DURATION;
        }
        movieTime = (int) ((uptimeMillis - movieStartTime) % ((long) duration));
    }

    private void drawMovie(Canvas canvas) {
        movie.setTime(movieTime);
        // Save flag 1 keeps the matrix, so restore undoes the scale; the offsets are divided by
        // scale because they are applied inside the scaled canvas, so 50 px at scale 0.5 is drawn
        // at 100.
        canvas.save(1);
        canvas.scale(scale, scale);
        movie.draw(canvas, offsetX / scale, offsetY / scale);
        canvas.restore();
    }

    @Override
    @SuppressLint("NewApi")
    public void onScreenStateChanged(int i) {
        super.onScreenStateChanged(i);
        // Screen state 1 is SCREEN_STATE_ON; turning the screen on restarts the redraw loop.
        visible = i == 1;
        postInvalidateIfVisible();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == VISIBLE;
        postInvalidateIfVisible();
    }

    @Override
    protected void onWindowVisibilityChanged(int i) {
        super.onWindowVisibilityChanged(i);
        visible = i == VISIBLE;
        postInvalidateIfVisible();
    }
}
