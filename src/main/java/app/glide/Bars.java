/*
 * Finds the content rectangle in an ARGB pixel array by trimming near-black rows and columns from
 * each edge. Rows are trimmed from the top and bottom first. Columns are then tested only within
 * the remaining rows. No side moves past the middle of the image. The result is {left, top, width,
 * height}, or the whole image when the trimmed area is too small.
 */
package app.glide;

import kotlin.jvm.internal.Intrinsics;

public final class Bars {
    public static final Bars INSTANCE = new Bars();

    private Bars() {
    }

    public final int[] content(int[] px, int w, int h) {
        Intrinsics.checkNotNullParameter(px, "px");
        int top = 0;
        // Each edge stops at half the size, so at most half the image can be removed from each
        // side.
        while (top < h / 2 && rowDark(px, w, top, 0, w)) {
            top++;
        }
        int bottom = h;
        while (bottom > h / 2 && rowDark(px, w, bottom - 1, 0, w)) {
            bottom--;
        }
        int left = 0;
        // Columns are sampled only between top and bottom, so rows already trimmed as bars do not
        // count toward a column's darkness.
        while (left < w / 2 && colDark(px, w, left, top, bottom)) {
            left++;
        }
        int right = w;
        while (right > w / 2 && colDark(px, w, right - 1, top, bottom)) {
            right--;
        }
        // move one more pixel inwards past each detected bar
        if (top > 0) {
            // For example, with h=400 and 40 dark rows, top moves from 40 to 41; the min keeps it
            // at or below 200.
            top = Math.min(top + 1, h / 2);
        }
        if (bottom < h) {
            bottom = Math.max(bottom - 1, h / 2);
        }
        if (left > 0) {
            left = Math.min(left + 1, w / 2);
        }
        if (right < w) {
            right = Math.max(right - 1, w / 2);
        }
        int width = right - left;
        int height = bottom - top;
        // fall back to the whole image when the content would be under 30% of a side
        if (width >= w * 0.3 && height >= h * 0.3) {
            return new int[]{left, top, width, height};
        }
        return new int[]{0, 0, w, h};
    }

    // a row counts as a bar when at least 97% of about 48 sampled pixels are near black
    private final boolean rowDark(int[] px, int w, int y, int x0, int x1) {
        // For example, a 1000-pixel row uses step 20 and tests 50 pixels; rows of 48 pixels or
        // fewer test every pixel.
        int step = Math.max(1, (x1 - x0) / 48);
        int n = 0;
        int dark = 0;
        int i = x0;
        while (i < x1) {
            n++;
            if (dark(px[(y * w) + i])) {
                dark++;
            }
            i += step;
        }
        // Integer form of dark/n >= 0.97: with 50 samples, 49 dark ones pass (4900 >= 4850) and 48
        // fail.
        return dark * 100 >= n * 97;
    }

    // same test as rowDark, along a column between y0 and y1
    private final boolean colDark(int[] px, int w, int x, int y0, int y1) {
        int step = Math.max(1, (y1 - y0) / 48);
        int n = 0;
        int j = y0;
        int dark = 0;
        while (j < y1) {
            n++;
            if (dark(px[(j * w) + x])) {
                dark++;
            }
            j += step;
        }
        return dark * 100 >= n * 97;
    }

    private final boolean dark(int c) {
        // A pixel is near black when its red, green and blue bytes are each at most 24; alpha is
        // ignored.
        return ((c >> 16) & 255) <= 24 && ((c >> 8) & 255) <= 24 && (c & 255) <= 24;
    }
}
