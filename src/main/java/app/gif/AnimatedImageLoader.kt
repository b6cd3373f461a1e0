/*
 * Loads an image file through ImageLoader, decodes it into a Drawable, and draws it center-cropped
 * into a view, either as a plain rectangle or clipped to a centered circle with a drop shadow.
 * loadUrl sets the drawable and its intrinsic size, and setSize supplies the view size.
 * updateScale combines both into a scale, offsets and, in circle mode, an offscreen bitmap; draw
 * needs all of these and draws nothing while scale is 0. start and stop toggle running, which
 * gates both playback and the delayed invalidation that draw schedules through the weakly held
 * Drawable.Callback.
 */
package app.gif

import androidx.core.content.ContextCompat
import app.R
import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import app.cache.ImageLoader
import app.log.Logger
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AnimatedImageLoader {

    var drawable: Drawable? = null
        private set
    /**
     * Held weakly so a pending load or scheduled invalidation does not keep the callback alive;
     * every use tolerates it having been cleared.
     */
    private var callbackRef: WeakReference<Drawable.Callback?>? = null
    private var running = false
    /**
     * Zero until both the view size and the drawable size are known; draw skips everything while
     * it is zero.
     */
    private var scale = 0f
    private var offsetX = 0f
    private var offsetY = 0f
    private var width = 0
    private var height = 0
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Set on each load; a positive value makes draw clip to a centered circle of this diameter,
     * and zero or less draws the plain rectangle.
     */
    private var diameter = 0

    /**
     * This bitmap, its canvas and both paints are created together in updateScale only in circle
     * mode, and draw bails out if any of them is missing.
     */
    private var offscreenBmp: android.graphics.Bitmap? = null
    private var offscreenCanvas: Canvas? = null
    private var paint: Paint? = null
    private var shadowPaint: Paint? = null
    private var loadJob: Job? = null

    /**
     * Reads drawable when it fires rather than capturing it, so it invalidates whatever drawable
     * is current and does nothing once drawable is null or the callback is gone.
     */
    private val invalidateRunnable = Runnable {
        callbackRef?.get()?.invalidateDrawable(drawable ?: return@Runnable)
    }

    fun setSize(context: Context, viewWidth: Int, viewHeight: Int) {
        // Returns early when the size is unchanged, which avoids reallocating the offscreen bitmap
        // on every layout pass.
        if (this.viewWidth == viewWidth && this.viewHeight == viewHeight) return

        Logger.writer.debug("size changed: %dx%d -> %dx%d", this.viewWidth, this.viewHeight, viewWidth, viewHeight)

        this.viewWidth = viewWidth
        this.viewHeight = viewHeight

        updateScale(context)
    }

    fun draw(canvas: Canvas) {
        val drawable = drawable ?: return
        if (scale == 0f) return

        // In circle mode the frame is rendered into the offscreen bitmap, and the BitmapShader on
        // paint lets drawCircle fill the circle with that image. The shadow circle is drawn first
        // so the image covers it and only the shadow layer shows around the edge.
        if (diameter > 0) {
            val offscreenBmp = offscreenBmp ?: return
            val offscreenCanvas = offscreenCanvas ?: return
            val paint = paint ?: return
            val shadowPaint = shadowPaint ?: return

            // Cleared on each frame so transparent areas of an animated frame do not keep pixels
            // from the previous one.
            offscreenBmp.eraseColor(Color.TRANSPARENT)
            offscreenCanvas.save()
            offscreenCanvas.translate(offsetX, offsetY)
            offscreenCanvas.scale(scale, scale)
            drawable.draw(offscreenCanvas)
            offscreenCanvas.restore()

            canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, diameter / 2f, shadowPaint)
            canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, diameter / 2f, paint)
        } else {
            canvas.save()
            canvas.translate(offsetX, offsetY)
            canvas.scale(scale, scale)
            drawable.draw(canvas)
            canvas.restore()
        }
        // Keep an animated drawable redrawing roughly every 30 ms while running.
        if (running && isAnimated(drawable)) {
            // Removing the pending run before scheduling keeps a single invalidation queued
            // instead of adding one per draw call.
            callbackRef?.get()?.unscheduleDrawable(drawable, invalidateRunnable)
            callbackRef?.get()?.scheduleDrawable(drawable, invalidateRunnable, SystemClock.uptimeMillis() + 30L)
        }
    }

    fun loadUrl(
        context: Context,
        url: String,
        callback: Drawable.Callback,
        diameter: Int,
        onSuccess: Runnable?,
        onFailure: Runnable?,
    ) {
        // State is set on the main thread. Only the file fetch and decode run on IO, and a null
        // result takes the failure path. A newer load cancels an older one still running, so the
        // older image cannot replace the newer one.
        loadJob?.cancel()
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            Logger.writer.debug("load: %s, %d", url, diameter)
            callbackRef = WeakReference(callback)
            this@AnimatedImageLoader.diameter = diameter

            // A missing download file and a failed decode both produce null here.
            drawable = withContext(Dispatchers.IO) {
                ImageLoader.getDownloadedFile(context, url)?.let(::createDrawable)
            }
            // The intrinsic size becomes the source size for updateScale, and bounds of that size
            // let the canvas scale map the image onto the view.
            drawable?.apply {
                width = intrinsicWidth
                height = intrinsicHeight
                setBounds(0, 0, width, height)
            }

            // Runs on failure too, and recomputes from whatever width and height are stored.
            updateScale(context)

            if (drawable != null) {
                Logger.writer.debug("load url success: %b, %s, %s", running, drawable, url)
                // Does nothing unless start has already been called; if it has not, a later start
                // begins playback.
                startAnimation()
                onSuccess?.run()
            } else {
                Logger.writer.debug("load url failed: %s", url)
                onFailure?.run()
            }
        }
    }

    /**
     * Works in either order with loadUrl: starting before the load finishes only sets running, and
     * the successful load then starts playback.
     */
    fun start() {
        if (running) return

        Logger.writer.debug("start")
        running = true
        startAnimation()
    }

    fun stop() {
        if (!running) return

        Logger.writer.debug("stop")
        running = false
        stopAnimation()
    }

    /**
     * Center-crop fit: the larger of the two view-to-image ratios is used, so the image covers the
     * view and the overflow is split evenly on both sides. For a 200x100 image in a 100x100 view,
     * scaleX is 2 and scaleY is 1, so scale is 1, offsetX is (100 - 200) / 2 = -50 and offsetY is
     * 0.
     */
    private fun updateScale(context: Context) {
        // Any unknown dimension resets the values to the not-ready state that draw checks for.
        if (viewWidth == 0 || viewHeight == 0 || width == 0 || height == 0) {
            scale = 0f
            offsetX = 0f
            offsetY = 0f
            return
        }

        val scaleX = width.toFloat() / viewWidth
        val scaleY = height.toFloat() / viewHeight

        val finalScale = 1f / min(scaleX, scaleY)
        scale = finalScale
        offsetX = (viewWidth - width * finalScale) / 2f
        offsetY = (viewHeight - height * finalScale) / 2f

        Logger.writer.debug(
            "draw information: %f, %fx%f, %dx%d, %dx%d",
            scale, offsetX, offsetY, viewWidth, viewHeight, width, height
        )

        // Circle mode allocates a fresh view-sized bitmap on each call. The shader paint wraps
        // that same bitmap, so whatever draw renders offscreen is what drawCircle paints.
        if (diameter > 0) {
            val bitmap = android.graphics.Bitmap.createBitmap(
                viewWidth,
                viewHeight,
                android.graphics.Bitmap.Config.ARGB_8888,
            )
            val dimens = InAppDimens(context)

            offscreenCanvas = Canvas(bitmap)
            paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
            // A transparent fill with a shadow layer draws only the shadow; its radius and x and y
            // offsets come from the InAppDimens values.
            shadowPaint = Paint().apply {
                color = Color.TRANSPARENT
                setShadowLayer(
                    dimens.largeMargin,
                    dimens.badgeMargin,
                    dimens.badgeInset,
                    ContextCompat.getColor(context, R.color.shadowColor),
                )
            }
            Logger.writer.debug(
                "diameter: %d, %f, %f, %f",
                diameter,
                dimens.largeMargin,
                dimens.badgeMargin,
                dimens.badgeInset
            )
            offscreenBmp = bitmap
        }
    }

    // Below API 28 try Movie first, otherwise (or if that fails) decode a plain drawable.
    private fun createDrawable(file: File): Drawable? {
        val tryMovie = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
        // If the Movie decode fails, the failure is logged and the result is null, so decoding
        // falls through to Drawable.createFromStream; a failure there is also logged and gives
        // null.
        return (if (tryMovie) decodeMovie(file) else null)
            ?: runCatching {
                FileInputStream(file).use { Drawable.createFromStream(it, null) }
            }.onFailure {
                Logger.writer.error(it, "load drawable failed: %s", file)
            }.getOrNull()
    }

    /**
     * Any exception while opening or decoding the file is logged and turned into null, and a null
     * Movie also yields null.
     */
    private fun decodeMovie(file: File): AnimatedMovieDrawable? {
        val movie = runCatching {
            FileInputStream(file).use { Movie.decodeStream(it) }
        }.onFailure {
            Logger.writer.error(it, "load movie failed: %s", file)
        }.getOrNull()
        return movie?.let(::AnimatedMovieDrawable)
    }

    private fun isAnimated(drawable: Drawable): Boolean {
        // Only these two types get the repeated invalidation in draw; any other drawable is
        // redrawn only when the host redraws.
        return drawable is AnimatedMovieDrawable || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable is AnimatedImageDrawable)
    }

    /**
     * Does nothing unless running is set. An AnimatedImageDrawable is set to repeat indefinitely
     * before it starts, and other drawable types have nothing to start.
     */
    private fun startAnimation() {
        if (!running) return
        when (val drawable = drawable) {
            is AnimatedMovieDrawable -> {
                drawable.startPlayback()
            }
            else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable is AnimatedImageDrawable) {
                drawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                drawable.start()
            }
        }
    }

    /**
     * Acts only when running is false, so stop must clear the flag before it calls this.
     */
    private fun stopAnimation() {
        if (running) return
        when (val drawable = drawable) {
            is AnimatedMovieDrawable -> {
                drawable.stopPlayback()
            }
            else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable is AnimatedImageDrawable) {
                drawable.stop()
            }
        }
    }

    companion object
}
