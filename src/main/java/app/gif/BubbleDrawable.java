/*
 * Draws a speech bubble: a rounded rectangle of wrapped text with a small triangular tail on its
 * left or right edge, casting a shadow. The constructor reads sizes and colors from resources,
 * sets up the text paint, measures the width from the text, and lays the text out in a
 * StaticLayout to get the height. It then configures the remaining paints and builds the tail
 * path, which needs the final width and height. draw places the rectangle inside the bounds given
 * by onBoundsChange, leaving tailSize free on the tail's side.
 */
package app.gif;

import androidx.core.content.ContextCompat;

import app.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;

public final class BubbleDrawable extends Drawable {
    public final float cornerRadius;
    public final RectF bounds;
    /**
     * Which edge carries the tail; only LEFT and RIGHT are handled, and draw throws for any other
     * value.
     */
    public final Side direction;
    public final Paint fillPaint;
    public final float horizontalPadding;
    public final Path path;
    public final Paint shadowPaint;
    public final InAppDimens dimens;
    public final Paint strokePaint;
    public final float tailSize;
    public final float tailWidth;
    public final int textColor;
    public final float textSize;
    public final StaticLayout textLayout;
    public final TextPaint textPaint;
    public final String text;
    public final int fillColor;
    public final int shadowColor;
    public final int width;
    public final int height;

    public BubbleDrawable(Context context, String text, float maxWidth, Side direction) {
        this.text = text;
        this.direction = direction;
        this.textPaint = new TextPaint();
        this.strokePaint = new Paint();
        this.path = new Path();
        this.shadowPaint = new Paint();
        this.fillPaint = new Paint();
        this.bounds = new RectF();
        this.dimens = new InAppDimens(context);
        this.horizontalPadding = context.getResources().getDimension(R.dimen.bubble_padding);
        this.cornerRadius = context.getResources().getDimension(R.dimen.bubble_corner_radius);
        this.tailWidth = context.getResources().getDimension(R.dimen.bubble_tail_width);
        this.tailSize = context.getResources().getDimension(R.dimen.bubble_tail_size);
        this.textSize = context.getResources().getDimension(R.dimen.bubble_text_size);
        this.textColor = ContextCompat.getColor(context, R.color.bubble_text);
        this.fillColor = ContextCompat.getColor(context, R.color.bubble_background);
        this.shadowColor = ContextCompat.getColor(context, R.color.bubble_shadow);
        createTextPaint();
        this.width = measureWidth(maxWidth);
        // The float padding is truncated to int before doubling, so a padding of 10.6 gives 20,
        // not 21.
        int doublePadding = (int) this.horizontalPadding * 2;
        // Text wraps within the width minus the tail and both paddings: width 160, tail 12 and
        // padding 10 leave 128 pixels per line.
        this.textLayout = new StaticLayout(text, this.textPaint, this.width - (int) this.tailSize - doublePadding,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // The same doubled padding is added to the laid-out text height, one padding above and one
        // below.
        this.height = this.textLayout.getHeight() + doublePadding;
        createFillPaint();
        createShadowPaint();
        createStrokePaint();
        // Must run after width and height are set, since the tail points are placed from both.
        buildTailPath();
    }

    /**
     * Natural one-line width plus both paddings and the tail, capped at maxWidth. Text 150 with
     * padding 10 and tail 12 gives 182, and maxWidth 160 gives 160 with the text wrapping.
     */
    public final int measureWidth(float maxWidth) {
        float measured = this.textPaint.measureText(this.text) + (this.horizontalPadding * 2) + this.tailSize;
        return measured <= maxWidth ? (int) measured : (int) maxWidth;
    }

    public final TextPaint createTextPaint() {
        TextPaint textPaint = this.textPaint;
        textPaint.setAntiAlias(true);
        textPaint.setColor(this.textColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(this.textSize);
        return textPaint;
    }

    public final Paint createStrokePaint() {
        Paint paint = this.strokePaint;
        // This paint draws the tail; FILL_AND_STROKE with a 4 pixel stroke enlarges the triangle
        // by half the stroke width around its points.
        paint.setStrokeWidth(4.0f);
        paint.setColor(this.fillColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        InAppDimens inAppDimens = this.dimens;
        // The shadow layer uses the large margin as blur radius and the badge margin and inset as
        // x and y offsets, the same as the shadow paint.
        paint.setShadowLayer(inAppDimens.getLargeMargin(), inAppDimens.getBadgeMargin(), inAppDimens.getBadgeInset(), this.shadowColor);
        return paint;
    }

    public final Paint createFillPaint() {
        Paint paint = this.fillPaint;
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(this.fillColor);
        return paint;
    }

    public final Paint createShadowPaint() {
        Paint paint = this.shadowPaint;
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(this.fillColor);
        InAppDimens inAppDimens = this.dimens;
        paint.setShadowLayer(inAppDimens.getLargeMargin(), inAppDimens.getBadgeMargin(), inAppDimens.getBadgeInset(), this.shadowColor);
        return paint;
    }

    public final void buildTailPath() {
        Pair[] points = buildTailPoints();
        Path path = this.path;
        path.setFillType(Path.FillType.EVEN_ODD);
        // Starts at the third point and draws lines through all three, so the last lineTo returns
        // to the start before close, giving a triangle with its tip at points[0].
        path.moveTo(((Number) points[2].getFirst()).floatValue(), ((Number) points[2].getSecond()).floatValue());
        for (int i = 0; i < 3; i++) {
            path.lineTo(((Number) points[i].getFirst()).floatValue(), ((Number) points[i].getSecond()).floatValue());
        }
        path.close();
    }

    public final Pair[] buildTailPoints() {
        Pair[] points = new Pair[3];
        float height = this.height;
        // The tail center is half the bubble height or half the small padding, whichever is
        // smaller: height 100 and small padding 24 give 12, keeping the tail near the top.
        float tailCenter = Math.min(height / 2, this.dimens.getPaddingSmall() / 2);
        // The tip sits on the left edge at x 0, and the base is a vertical segment at x tailWidth,
        // reaching tailWidth / 2 above and below the center.
        points[0] = new Pair(Float.valueOf(0.0f), Float.valueOf(tailCenter));
        points[1] = new Pair(Float.valueOf(this.tailWidth), Float.valueOf(tailCenter - (this.tailWidth / 2)));
        points[2] = new Pair(Float.valueOf(this.tailWidth), Float.valueOf((this.tailWidth / 2) + tailCenter));
        if (this.direction == Side.LEFT) {
            return points;
        }
        // Mirror the tail onto the right edge.
        ArrayList mirrored = new ArrayList();
        for (int i = 0; i < 3; i++) {
            Pair point = points[i];
            // Only x is mirrored, as width minus x: with width 200 and tailWidth 12 the tip moves
            // to 200 and the base to 188, while y values are kept.
            mirrored.add(new Pair(Float.valueOf(this.width - ((Number) point.getFirst()).floatValue()), point.getSecond()));
        }
        return (Pair[]) mirrored.toArray(new Pair[0]);
    }

    @Override
    public int getIntrinsicHeight() {
        return this.height;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.width;
    }

    @Override
    public int getOpacity() {
        // Translucent, since the rounded corners and shadow leave pixels partly transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        RectF bubbleRect;
        if (this.direction == Side.LEFT) {
            RectF rect = this.bounds;
            // The tail side of the bounds is left free: tailSize is cut from the left for a LEFT
            // tail and from the right for a RIGHT one.
            bubbleRect = new RectF(rect.left + this.tailSize, rect.top, rect.right, rect.bottom);
        } else {
            if (this.direction != Side.RIGHT) {
                throw new NoWhenBranchMatchedException();
            }
            RectF rect = this.bounds;
            bubbleRect = new RectF(rect.left, rect.top, rect.right - this.tailSize, rect.bottom);
        }
        // Order matters: the shadowed rectangle goes down first, then the tail, then an unshadowed
        // fill over the rectangle, which covers any shadow the tail casts onto the body.
        canvas.drawRoundRect(bubbleRect, this.cornerRadius, this.cornerRadius, this.shadowPaint);
        canvas.drawPath(this.path, this.strokePaint);
        canvas.drawRoundRect(bubbleRect, this.cornerRadius, this.cornerRadius, this.fillPaint);
        canvas.save();
        float textLeft;
        if (this.direction == Side.LEFT) {
            textLeft = this.tailSize + this.horizontalPadding;
        } else if (this.direction == Side.RIGHT) {
            textLeft = this.horizontalPadding;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        // Text is offset by the padding on both axes, plus tailSize on the left when the tail is
        // there, matching the width used for the layout.
        canvas.translate(textLeft, this.horizontalPadding);
        this.textLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // draw reads this copy on every call, so the rectangle follows later bound changes; the
        // tail path, built once from width and height, is not shifted with them.
        this.bounds.set(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha, color filter, dither and bitmap filtering go only to the shadow paint; the fill,
        // stroke and text paints keep their own values. The view is invalidated only when the
        // alpha actually changes.
        if (this.shadowPaint.getAlpha() != alpha) {
            this.shadowPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.shadowPaint.setColorFilter(colorFilter);
    }

    @Override
    public void setDither(boolean dither) {
        this.shadowPaint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        this.shadowPaint.setFilterBitmap(filter);
        invalidateSelf();
    }
}
