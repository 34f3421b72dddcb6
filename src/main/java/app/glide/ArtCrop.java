/*
 * Crops cover art to its content area by dropping the near-black bars that Bars.content finds. It
 * can optionally keep only the centred square of that area. It then scales the result down so the
 * longer side is at most 720 pixels, keeping the aspect ratio. Images under 16 pixels on either
 * side are returned unchanged.
 */
package app.glide;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class ArtCrop {
    public static final ArtCrop INSTANCE = new ArtCrop();
    private static final int MAX = 720;

    private ArtCrop() {
    }

    public static Bitmap cover(Bitmap src, boolean square) {
        int w;
        int h;
        Intrinsics.checkNotNullParameter(src, "src");
        int width = src.getWidth();
        int height = src.getHeight();
        // Tiny images skip all work and come back as the same Bitmap object.
        if (width < 16 || height < 16) {
            return src;
        }
        // Copies every pixel, row by row, into one int array for the bar scan, so width*height
        // must fit in an int.
        int[] px = new int[width * height];
        src.getPixels(px, 0, width, 0, 0, width, height);
        int[] box = Bars.INSTANCE.content(px, width, height);
        int x = box[0];
        int y = box[1];
        int boxWidth = box[2];
        int boxHeight = box[3];
        if (square) {
            // keep the centred square of the content area
            int side = Math.min(boxWidth, boxHeight);
            // For example, a 600x400 box keeps a 400x400 square that starts 100 pixels right of
            // the box's x.
            x += (boxWidth - side) / 2;
            y += (boxHeight - side) / 2;
            w = side;
            h = side;
        } else {
            w = boxWidth;
            h = boxHeight;
        }
        Bitmap result = src;
        // When the crop would cover the whole bitmap, no copy is made and src itself goes on to
        // scaling.
        if (x != 0 || y != 0 || w != width || h != height) {
            result = Bitmap.createBitmap(src, x, y, w, h);
            Intrinsics.checkNotNullExpressionValue(result, "createBitmap(...)");
        }
        // scale down so that the longer side is at most MAX pixels
        int max = Math.max(result.getWidth(), result.getHeight());
        if (max <= MAX) {
            return result;
        }
        // For example, a 1440x960 crop has max 1440 and becomes 720x480; integer division rounds
        // each side down.
        Bitmap scaled = Bitmap.createScaledBitmap(result, (result.getWidth() * MAX) / max, (result.getHeight() * MAX) / max, true);
        Intrinsics.checkNotNullExpressionValue(scaled, "createScaledBitmap(...)");
        return scaled;
    }
}
