/*
 * Shows a close icon: setDrawable picks the shadowed or plain bitmap resource and wraps its bitmap
 * in a CloseDrawable sized by InAppDimens.closeButtonSize. Neither constructor sets an image, so
 * callers must call setDrawable after construction.
 */
package com.minevel.aiqua.sdk.inapp.ui

import androidx.core.content.ContextCompat
import app.R
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.gif.CloseDrawable
import app.gif.InAppDimens

internal class CloseButton : AppCompatImageView {
    constructor(context: Context) : super(context, null, 0)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0)

    fun setDrawable(hasShadow: Boolean) {
        val dims = InAppDimens(context)

        val resId = when (hasShadow) {
            true -> R.drawable.close_with_shadow
            false -> R.drawable.close_without_shadow
        }
        // Both resources must decode to BitmapDrawable, or this cast throws ClassCastException.
        val drawable = ContextCompat.getDrawable(context, resId) as BitmapDrawable

        setImageDrawable(
            CloseDrawable(
                context, drawable.bitmap,
                dims.closeButtonSize.toInt(),
                hasShadow
            )
        )
    }
}
