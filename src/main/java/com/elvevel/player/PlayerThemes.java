/*
 * Builds the player's background drawable from a theme index. Each theme is a bottom-left to
 * top-right gradient over one palette row. For the last two indexes, a translucent stroked pattern
 * is layered on top of that gradient. The pattern reads its bounds on every draw, so it scales
 * with whatever size the view gives it.
 */
package com.elvevel.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

/** Gradient background themes; the last two add a drawn pattern. */
final class PlayerThemes {
    private static final int[][] PALETTES = {
            {0xFF123A3C, 0xFF090B0C, 0xFF100B17, 0xFF352044},
            {0xFF111925, 0xFF111925},
            {0xFF1C2640, 0xFF0B1123, 0xFF293964},
            {0xFF40231D, 0xFF140F19, 0xFF39203C},
            {0xFF102F31, 0xFF0B171D, 0xFF173C42},
            {0xFF201433, 0xFF101124, 0xFF422356}
    };

    /** Themes 0 to 3 are plain gradients; theme 4 adds waves and theme 5 adds stars. */
    static Drawable background(int index) {
        // An out-of-range index such as -1 or 6 falls back to the first palette instead of
        // throwing.
        if (index < 0 || index >= PALETTES.length) index = 0;
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BL_TR, PALETTES[index]);
        // Indexes 0 to 3 return the bare gradient. Index 4 layers waves, and index 5 layers stars,
        // because only index 5 passes true.
        if (index < 4) return gradient;
        Pattern pattern = new Pattern(index == 5);
        return new LayerDrawable(new Drawable[]{gradient, pattern});
    }

    private static final class Pattern extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean stars;
        private int alpha = 255;

        Pattern(boolean stars) { this.stars = stars; }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float width = bounds.width();
            float height = bounds.height();
            // The colour is reset on every draw, so the alpha scaling below starts from the
            // colour's own alpha each time and never compounds across redraws.
            paint.setColor(stars ? 0x447F68AA : 0x3A4F9E91);
            // The pattern colour carries its own alpha; the alpha set on the drawable scales it.
            paint.setAlpha(paint.getAlpha() * alpha / 255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f);
            if (stars) {
                for (int index = 0; index < 54; index++) {
                    // 101 and 103 are prime, and the multipliers are not multiples of them, so the
                    // 54 stars land on distinct columns and rows. For example, index 2 gives
                    // column 134 % 101 = 33 and row 86 % 103 = 86.
                    float x = bounds.left + ((index * 67) % 101) * width / 101f;
                    float y = bounds.top + ((index * 43) % 103) * height / 103f;
                    // Every fourth star (indexes 0, 4, 8 and so on) gets the larger 3-pixel
                    // radius.
                    canvas.drawCircle(x, y, index % 4 == 0 ? 3f : 1.2f, paint);
                }
                return;
            }
            for (int line = 1; line <= 8; line++) {
                float offset = height * line / 9f;
                Path path = new Path();
                path.moveTo(bounds.left, bounds.bottom - 0.55f * offset);
                path.cubicTo(bounds.left + 0.28f * width, bounds.bottom - 1.5f * offset,
                        bounds.left + 0.75f * width, bounds.top + offset,
                        bounds.right, bounds.top + 0.22f * offset);
                canvas.drawPath(path, paint);
            }
        }
        /**
         * The value is only stored; it takes effect when draw next scales the paint alpha.
         */
        @Override public void setAlpha(int alpha) { this.alpha = alpha; }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * The pattern covers only part of its bounds, so it reports itself as translucent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private PlayerThemes() {}
}
