/*
 * Reads eleven dimension resources from the given context once, at construction, and keeps them as
 * final float pixel values so layout code such as BottomIconView and InAppView can size views
 * without repeated resource lookups. The values come from getDimension, so they are scaled for the
 * display density but not rounded; callers cast them to int, which truncates the fraction.
 */
package app.gif;

import app.R;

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


    /**
     * Each field is assigned once from the R.dimen entry of the same name; a missing resource
     * makes getDimension throw, so construction fails instead of leaving a zero.
     */
    public InAppDimens(Context context) {
        this.paddingSmall = context.getResources().getDimension(R.dimen.paddingSmall);
        this.paddingTiny = context.getResources().getDimension(R.dimen.paddingTiny);
        this.closeButtonSize = context.getResources().getDimension(R.dimen.closeButtonSize);
        this.largeMargin = context.getResources().getDimension(R.dimen.largeMargin);
        this.badgeMargin = context.getResources().getDimension(R.dimen.badgeMargin);
        this.badgeInset = context.getResources().getDimension(R.dimen.badgeInset);
        this.iconSize = context.getResources().getDimension(R.dimen.iconSize);
        this.bottomMargin = context.getResources().getDimension(R.dimen.bottomMargin);
        this.sideMargin = context.getResources().getDimension(R.dimen.sideMargin);
        this.cornerRadius = context.getResources().getDimension(R.dimen.cornerRadius);
        this.borderWidth = context.getResources().getDimension(R.dimen.borderWidth);
    }

    /**
     * The getters only return the cached values, so changed resources are seen only by a newly
     * constructed InAppDimens.
     */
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
