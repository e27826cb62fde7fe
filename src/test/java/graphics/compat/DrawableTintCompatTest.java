/*
 * Draws a two-pixel bitmap, white on the left and black on the right, through DrawableTintCompat.
 * It checks the rendered pixels after mirroring for right-to-left layout, after a red tint, and
 * after the tint is cleared.
 */
package graphics.compat;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing produce real pixels, which getPixel reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawableTintCompatTest {

    /**
     * Renders the drawable into a fresh 2x1 ARGB bitmap, the same size as the source.
     */
    private static Bitmap draw(Drawable drawable) {
        Bitmap out = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 2, 1);
        drawable.draw(new Canvas(out));
        return out;
    }

    @Test
    public void tintAndMirrorChangeWhatIsDrawn() {
        Bitmap source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        source.setPixel(0, 0, Color.WHITE);
        source.setPixel(1, 0, Color.BLACK);
        Drawable drawable = DrawableTintCompat.wrap(
                new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), source));

        DrawableTintCompat.setAutoMirrored(drawable, true);
        DrawableTintCompat.setLayoutDirection(drawable, View.LAYOUT_DIRECTION_RTL);
        assertTrue(DrawableTintCompat.isAutoMirrored(drawable));
        // Mirrored in RTL, the left pixel shows the source's right, black pixel.
        assertEquals(Color.BLACK, draw(drawable).getPixel(0, 0));

        DrawableTintCompat.setTint(drawable, Color.RED);
        Bitmap tinted = draw(drawable);
        // Both source pixels are opaque, so the red tint covers each one fully.
        assertEquals(Color.RED, tinted.getPixel(0, 0));
        assertEquals(Color.RED, tinted.getPixel(1, 0));

        DrawableTintCompat.setTintList(drawable, null);
        // With the tint cleared and mirroring still on, pixel 1 shows the source's white pixel 0.
        assertEquals(Color.WHITE, draw(drawable).getPixel(1, 0));
    }
}
