/*
 * An image view that also holds a mutable text string, which starts empty.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

internal class MessageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    var text: String = ""
}
