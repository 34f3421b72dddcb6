/*
 * Drawable that fills its bounds with baseColor and, unless pip is on, paints a band of top pixels
 * across the top edge in topColor. In pip mode it fills the whole area black and skips the band.
 * The setters only store values and do not redraw, so changes show on the next draw.
 */
package app.glide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

final class BarBackground extends Drawable {
    /**
     * Both colours start as opaque white; because they are equal, a fresh
     * instance draws plain white with no band.
     */
    private int baseColor = Color.WHITE;
    private final Paint paint;
    private boolean pip;
    private int top;
    private int topColor = Color.WHITE;

    /**
     * Alpha and colour filters are ignored; draw always uses the stored colours unchanged.
     */
    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter cf) {
    }

    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    public BarBackground() {
        this.paint = new Paint();
    }

    public final int getTopColor() {
        return this.topColor;
    }

    public final void setTopColor(int value) {
        this.topColor = value;
    }

    public final int getBaseColor() {
        return this.baseColor;
    }

    public final void setBaseColor(int value) {
        this.baseColor = value;
    }

    public final int getTop() {
        return this.top;
    }

    public final void setTop(int value) {
        this.top = value;
    }

    public final void setPip(boolean value) {
        this.pip = value;
    }

    public void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Rect bounds = getBounds();
        Intrinsics.checkNotNullExpressionValue(bounds, "getBounds(...)");
        this.paint.setColor(this.pip ? Color.BLACK : this.baseColor);
        canvas.drawRect(bounds, this.paint);
        // The band is drawn only when it has height and differs from the fill. For example, top=24
        // repaints rows bounds.top to bounds.top+24 over the base fill.
        if (!this.pip && this.top > 0 && this.topColor != this.baseColor) {
            this.paint.setColor(this.topColor);
            canvas.drawRect((float) bounds.left, (float) bounds.top, (float) bounds.right, (float) (bounds.top + this.top), this.paint);
        }
    }
}
