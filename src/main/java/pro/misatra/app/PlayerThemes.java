/*
 * Builds player backgrounds from a fixed table of diagonal gradients. An index outside the table
 * falls back to palette 0. Palettes 4 and 5 get a translucent stroke pattern layered over the
 * gradient: flowing curves for 4 and a scattered field of points for 5.
 */
package pro.misatra.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

final class PlayerThemes {
    /**
     * Each row lists the gradient colours from bottom-left to top-right. Row 1 repeats one colour,
     * so it draws a flat fill.
     */
    private static final int[][] PALETTES = {
            {0xff123a3c, 0xff090b0c, 0xff100b17, 0xff352044},
            {0xff111925, 0xff111925},
            {0xff1c2640, 0xff0b1123, 0xff293964},
            {0xff40231d, 0xff140f19, 0xff39203c},
            {0xff102f31, 0xff0b171d, 0xff173c42},
            {0xff201433, 0xff101124, 0xff422356}
    };

    private PlayerThemes() {}

    static Drawable background(int index) {
        int normalized = index >= 0 && index < PALETTES.length ? index : 0;
        Drawable base = new GradientDrawable(GradientDrawable.Orientation.BL_TR, PALETTES[normalized]);
        // Indexes 0 to 3 stay plain gradients; only 4 and 5 reach the pattern layer, with true
        // meaning the star field.
        if (normalized < 4) return base;
        return new LayerDrawable(new Drawable[]{base, new Pattern(normalized == 5)});
    }

    private static final class Pattern extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean stars;
        private int alpha = 255;
        Pattern(boolean starField) { stars = starField; }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float width = bounds.width(), height = bounds.height();
            paint.setColor(stars ? 0x447f68aa : 0x3a4f9e91);
            // The pattern colour carries its own alpha; the alpha set on the drawable scales it.
            paint.setAlpha(paint.getAlpha() * alpha / 255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f);
            if (stars) {
                for (int i = 0; i < 54; i++) {
                    // 101 and 103 are prime, so i*67 mod 101 and i*43 mod 103 give each of the 54
                    // points its own column and row. Every fourth point is drawn with radius 3
                    // instead of 1.2.
                    float x = bounds.left + (i * 67 % 101) * width / 101f;
                    float y = bounds.top + (i * 43 % 103) * height / 103f;
                    canvas.drawCircle(x, y, i % 4 == 0 ? 3f : 1.2f, paint);
                }
                return;
            }
            // Eight curves are spaced height/9 apart. Each one starts on the left edge near the
            // bottom and bends up to the right edge near the top.
            for (int i = 1; i <= 8; i++) {
                float offset = i * height / 9f;
                Path path = new Path();
                path.moveTo(bounds.left, bounds.bottom - 0.55f * offset);
                path.cubicTo(bounds.left + width * 0.28f, bounds.bottom - 1.5f * offset, bounds.left + width * 0.75f,
                        bounds.top + offset, bounds.right, bounds.top + offset * 0.22f);
                canvas.drawPath(path, paint);
            }
        }
        /**
         * The stored value is applied the next time draw runs, by scaling the pattern colour's own
         * alpha.
         */
        @Override public void setAlpha(int alpha) { this.alpha = alpha; }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * The pattern leaves most pixels uncovered and uses semi-transparent colours, so the layer
         * below shows through.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
