package app.gif;

import compat.ContextColors;

import res.DrawableIds;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BottomIconView extends AppCompatImageView {


    public BottomIconView(Context context, AttributeSet attributes, int mask, DefaultConstructorMarker marker) {
        this(context,  (mask & 2) != 0 ? null : attributes);
    }

    public BottomIconView(Context context,  AttributeSet attributeSet) {
        super(context, attributeSet);
        InAppDimens dimens = new InAppDimens(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) dimens.getIconSize(), (int) dimens.getIconSize());
        params.addRule(12);
        params.addRule(14);
        params.bottomMargin =  (int) dimens.getBottomMargin();
        setImageDrawable(ContextColors.getDrawable(context, DrawableIds.bottomIcon));
        setLayoutParams(params);
        setVisibility(GONE);
    }
}
