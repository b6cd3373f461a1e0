/*
 * Draws an animated image from an AnimatedImageLoader onto this view's canvas, and starts or stops
 * playback as the view's state changes. Each lifecycle override records what changed and then
 * calls refreshPlayback, which decides from the combined state. loadGif creates the loader once
 * and reuses it. Once loading completes, it checks playback again. If loading fails, it runs the
 * caller's callback. The Drawable.Callback overrides send the loader's invalidation and frame
 * scheduling through this view's invalidate and message queue.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import app.gif.AnimatedImageLoader
import app.log.Logger

class GifView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {
    private var player: AnimatedImageLoader? = null
    /**
     * Treated as on until onScreenStateChanged reports a different state.
     */
    private var screenState = SCREEN_STATE_ON
    /**
     * Set only by the window attach and detach callbacks, so playback stops as soon as the view
     * leaves its window.
     */
    private var attached = false

    // Plays only while attached, screen on, visible and laid out; otherwise stops.
    fun refreshPlayback() {
        if (attached &&
            screenState == SCREEN_STATE_ON &&
            visibility == VISIBLE &&
            windowVisibility == VISIBLE &&
            width > 0 &&
            height > 0
        ) {
            player?.start()
            // Requests a redraw on the next animation frame so that onDraw paints the current
            // frame.
            postInvalidateOnAnimation()
        } else {
            player?.stop()
        }
    }

    fun loadGif(url: String, diameter: Int, errorCallback: Runnable) {
        // The loader is created lazily on the first call; later calls load into the same instance.
        if (player == null) {
            player = AnimatedImageLoader().also {
                Logger.logWriter.log("create player: %s, %d", it, diameter)
            }
        }
        player?.loadUrl(
            this.context,
            url,
            this,
            diameter,
            { refreshPlayback() },
            { errorCallback.run() }
        )
    }

    override fun invalidateDrawable(drawable: Drawable) {
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        refreshPlayback()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
        refreshPlayback()
    }

    override fun onDraw(canvas: Canvas) {
        player?.draw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Passes the laid-out size to the loader before the playback check, so a 200x200 layout
        // gives setSize(200, 200) and then allows playback.
        player?.setSize(this.context, right - left, bottom - top)
        refreshPlayback()
    }

    override fun onScreenStateChanged(screenState: Int) {
        super.onScreenStateChanged(screenState)
        this.screenState = screenState
        refreshPlayback()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        refreshPlayback()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        refreshPlayback()
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, whenMillis: Long) {
        // Turns the absolute uptime into a relative delay: whenMillis 1050 at uptime 1000 posts
        // the runnable 50 ms later.
        postDelayed(what, whenMillis - SystemClock.uptimeMillis())
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        // Drops a frame runnable that was posted but has not yet run.
        removeCallbacks(what)
    }
}
