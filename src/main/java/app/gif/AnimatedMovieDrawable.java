/*
 * Plays an android.graphics.Movie as a Drawable, choosing each frame from the uptime elapsed since
 * playback started. Drawing goes straight to the target canvas until an alpha below 255 or a color
 * filter is set. Then ensureBitmap builds an offscreen bitmap, canvas and shader paint, and draw
 * renders the frame into that bitmap and paints it out with the paint's alpha and filter.
 * releaseBitmap drops all three again once alpha is back at 255 and no filter remains.
 */
package app.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import app.log.Logger;

public final class AnimatedMovieDrawable extends Drawable {
    public Bitmap bitmap;
    public Canvas canvas;
    public final int duration;
    public final Movie movie;
    public Paint paint;
    /**
     * Uptime in milliseconds when playback started; 0 means stopped, which freezes the frame at
     * whatever time the movie last had.
     */
    public long startTime;

    public AnimatedMovieDrawable(Movie movie) {
        this.movie = movie;
        this.duration = movie.duration();
    }

    public final void ensureBitmap() {
        // Returns early if the bitmap already exists or the movie has no size; in the latter case
        // paint stays null and the setters that call this leave their value unapplied.
        if (this.bitmap != null || this.movie.width() <= 0 || this.movie.height() <= 0) {
            return;
        }
        Bitmap newBitmap = Bitmap.createBitmap(this.movie.width(), this.movie.height(), Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(newBitmap);
        // The shader lets drawPaint copy the bitmap with this paint's alpha and filter.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Shader.TileMode tileMode = Shader.TileMode.CLAMP;
        paint.setShader(new BitmapShader(newBitmap, tileMode, tileMode));
        this.paint = paint;
        this.bitmap = newBitmap;
    }

    public final void releaseBitmap() {
        Paint paint = this.paint;
        // The offscreen path is kept while an alpha below 255 or a color filter is still in
        // effect, so each setter clears its own value before calling this.
        if (paint == null || paint.getAlpha() != 255) {
            return;
        }
        Paint currentPaint = this.paint;
        if ((currentPaint != null ? currentPaint.getColorFilter() : null) == null) {
            this.canvas = null;
            this.paint = null;
            this.bitmap = null;
        }
    }

    public final void startPlayback() {
        Logger.logger.debug("start: %d", Integer.valueOf(this.duration));
        this.startTime = SystemClock.uptimeMillis();
    }

    public final void stopPlayback() {
        Logger.logger.debug("stop");
        this.startTime = 0L;
    }

    @Override
    public int getAlpha() {
        Paint paint = this.paint;
        return paint != null ? paint.getAlpha() : super.getAlpha();
    }

    @Override
    public ColorFilter getColorFilter() {
        Paint paint = this.paint;
        ColorFilter colorFilter = paint != null ? paint.getColorFilter() : null;
        return colorFilter != null ? colorFilter : super.getColorFilter();
    }

    @Override
    public int getIntrinsicHeight() {
        return this.movie.height();
    }

    @Override
    public int getIntrinsicWidth() {
        return this.movie.width();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        long startTime = this.startTime;
        if (startTime > 0) {
            int duration = this.duration;
            if (duration > 0) {
                // Loops the animation: started at 1000 with duration 800, an uptime of 2900 gives
                // 1900 % 800 = 300 ms into the movie. The duration check avoids a modulo by zero
                // for movies that report no duration.
                this.movie.setTime((int) ((SystemClock.uptimeMillis() - startTime) % duration));
            }
        }
        Paint paint = this.paint;
        if (paint == null) {
            this.movie.draw(canvas, 0.0f, 0.0f);
        } else {
            // Clears the previous frame to transparent so see-through parts of the new frame do
            // not show the old one.
            this.bitmap.eraseColor(0);
            this.movie.draw(this.canvas, 0.0f, 0.0f);
            // drawPaint fills the whole target clip with the shader; with CLAMP, any area beyond
            // the bitmap repeats its edge pixels.
            canvas.drawPaint(paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // An opaque request stores 255 on the paint first, so releaseBitmap sees it and can drop
        // the offscreen bitmap unless a color filter is still set.
        if (alpha >= 255) {
            Paint paint = this.paint;
            if (paint != null) {
                paint.setAlpha(alpha);
            }
            releaseBitmap();
            return;
        }
        ensureBitmap();
        Paint currentPaint = this.paint;
        if (currentPaint == null) {
            return;
        }
        currentPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (colorFilter == null) {
            Paint paint = this.paint;
            if (paint != null) {
                paint.setColorFilter(null);
            }
            releaseBitmap();
            return;
        }
        ensureBitmap();
        Paint currentPaint = this.paint;
        if (currentPaint == null) {
            return;
        }
        currentPaint.setColorFilter(colorFilter);
    }
}
