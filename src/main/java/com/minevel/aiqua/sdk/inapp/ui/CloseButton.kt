package com.minevel.aiqua.sdk.inapp.ui

import app.compat.ContextColors
import app.res.DrawableIds
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.gif.CloseDrawable
import app.gif.InAppDimens

internal class CloseButton : AppCompatImageView {
    constructor(context: Context) : super(context, null, 0)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0)

    /**
     * Picks the shadow or plain close image and wraps its bitmap in a CloseDrawable sized to the
     * close button dimension, truncated to whole pixels.
     */
    fun setDrawable(hasShadow: Boolean) {
        val dims = InAppDimens(context)

        val resId = when (hasShadow) {
            true -> DrawableIds.closeWithShadow
            false -> DrawableIds.closeWithoutShadow
        }
        // Both resources must be bitmaps; any other drawable type throws ClassCastException here.
        val drawable = ContextColors.getDrawable(context, resId) as BitmapDrawable

        setImageDrawable(
            CloseDrawable(
                context, drawable.bitmap,
                dims.closeButtonSize.toInt(),
                hasShadow
            )
        )
    }
}
