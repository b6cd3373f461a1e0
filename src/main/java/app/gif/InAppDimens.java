package app.gif;

import res.Dimen;

import android.content.Context;

public final class InAppDimens {
    public final float borderWidth;
    public final float cornerRadius;
    public final float sideMargin;
    public final float bottomMargin;
    public final float iconSize;
    public final float closeButtonSize;
    public final float paddingSmall;
    public final float paddingTiny;
    public final float badgeInset;
    public final float largeMargin;
    public final float badgeMargin;


    public InAppDimens(Context context) {
        this.paddingSmall = context.getResources().getDimension(Dimen.paddingSmall);
        this.paddingTiny = context.getResources().getDimension(Dimen.paddingTiny);
        this.closeButtonSize = context.getResources().getDimension(Dimen.closeButtonSize);
        this.largeMargin = context.getResources().getDimension(Dimen.largeMargin);
        this.badgeMargin = context.getResources().getDimension(Dimen.badgeMargin);
        this.badgeInset = context.getResources().getDimension(Dimen.badgeInset);
        this.iconSize = context.getResources().getDimension(Dimen.iconSize);
        this.bottomMargin = context.getResources().getDimension(Dimen.bottomMargin);
        this.sideMargin = context.getResources().getDimension(Dimen.sideMargin);
        this.cornerRadius = context.getResources().getDimension(Dimen.cornerRadius);
        this.borderWidth = context.getResources().getDimension(Dimen.borderWidth);
    }

    public final float getPaddingTiny() {
        return this.paddingTiny;
    }

    public final float getPaddingSmall() {
        return this.paddingSmall;
    }

    public final float getCloseButtonSize() {
        return this.closeButtonSize;
    }

    public final float getBottomMargin() {
        return this.bottomMargin;
    }

    public final float getIconSize() {
        return this.iconSize;
    }

    public final float getSideMargin() {
        return this.sideMargin;
    }

    public final float getBorderWidth() {
        return this.borderWidth;
    }

    public final float getCornerRadius() {
        return this.cornerRadius;
    }

    public final float getBadgeMargin() {
        return this.badgeMargin;
    }

    public final float getBadgeInset() {
        return this.badgeInset;
    }

    public final float getLargeMargin() {
        return this.largeMargin;
    }
}
