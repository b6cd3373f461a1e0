package app.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The close image of a CloseButton: the bitmap scaled into a square of sizePx, which is also the
 * intrinsic size. With a shadow, the bitmap's own shape is first drawn in translucent black a
 * little lower, so the button stands out over any content.
 */
public final class CloseDrawable extends Drawable {
    private static final int SHADOW_COLOR = Color.argb(102, 0, 0, 0);

    private final Bitmap bitmap;
    private final Bitmap shadow;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect source;
    private final RectF target = new RectF();

    public CloseDrawable(Context context, Bitmap bitmap, int sizePx, boolean hasShadow) {
        this.bitmap = bitmap;
        this.size = sizePx;
        this.shadow = hasShadow ? bitmap.extractAlpha() : null;
        this.source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        shadowPaint.setColor(SHADOW_COLOR);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        target.set(bounds);
        if (shadow != null) {
            // The shadow takes the bitmap's shape, moved down by 1/16 of the size.
            float offset = bounds.height() / 16f;
            canvas.save();
            canvas.translate(0f, offset);
            canvas.drawBitmap(shadow, source, target, shadowPaint);
            canvas.restore();
        }
        canvas.drawBitmap(bitmap, source, target, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        shadowPaint.setAlpha(Color.alpha(SHADOW_COLOR) * alpha / 255);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
