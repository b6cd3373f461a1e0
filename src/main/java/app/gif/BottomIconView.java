/*
 * Builds an image view showing the bottom_icon drawable. It is sized to the icon dimension, pinned
 * bottom-centre in a RelativeLayout parent with the configured bottom margin, and starts hidden.
 */
package app.gif;

import androidx.core.content.ContextCompat;

import app.R;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BottomIconView extends AppCompatImageView {


    /**
     * Bit 2 of mask replaces attributes with null before delegating to the two-argument
     * constructor; no other bit has any effect.
     */
    public BottomIconView(Context context, AttributeSet attributes, int mask, DefaultConstructorMarker marker) {
        this(context,  (mask & 2) != 0 ? null : attributes);
    }

    public BottomIconView(Context context,  AttributeSet attributeSet) {
        super(context, attributeSet);
        InAppDimens dimens = new InAppDimens(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) dimens.getIconSize(), (int) dimens.getIconSize());
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin =  (int) dimens.getBottomMargin();
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bottom_icon));
        setLayoutParams(params);
        setVisibility(GONE);
    }
}
