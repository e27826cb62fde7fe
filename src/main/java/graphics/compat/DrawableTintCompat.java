package graphics.compat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Helper methods for accessing setters on {@link Drawable}s.
 */
public final class DrawableTintCompat {
    /**
     * Gets the current auto-mirror value for the drawable.
     *
     * @return true if the drawable will scale based on the layout direction, false otherwise.
     * @see #setAutoMirrored(Drawable, boolean)
     */
    public static boolean isAutoMirrored(Drawable drawable) {
        // Every method here passes straight to the Drawable, so the drawable must not be null.
        return drawable.isAutoMirrored();
    }

    /**
     * Sets the auto-mirror functionality on a Drawable. Auto-mirror drawables are flipped when
     * on a right-to-left layout.
     *
     * @see #isAutoMirrored(Drawable)
     */
    @SuppressWarnings("unused")
    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        // Mirroring only changes how the drawable draws under a right-to-left layout direction.
        drawable.setAutoMirrored(mirrored);
    }

    /**
     * Specifies the hotspot's location within the drawable.
     *
     * @param x The X coordinate of the center of the hotspot
     * @param y The Y coordinate of the center of the hotspot
     */
    public static void setHotspot(Drawable drawable, float x, float y) {
        // The coordinates are in the drawable's own space and go to the drawable unchanged.
        drawable.setHotspot(x, y);
    }

    /**
     * Sets the bounds to which the hotspot is constrained, if they should be
     * different from the drawable bounds.
     *
     * @param left The left position that the hotspot will be constrained to
     * @param top The top position that the hotspot will be constrained to
     * @param right The right position that the hotspot will be constrained to
     * @param bottom The bottom position that the hotspot will be constrained to
     */
    public static void setHotspotBounds(Drawable drawable, int left, int top, int right,
                                        int bottom) {
        // The bounds are given as left, top, right and bottom edges, in the same order the
        // Drawable takes them.
        drawable.setHotspotBounds(left, top, right, bottom);
    }

    /**
     * Sets the current layout direction of this drawable.
     *
     * @param layoutDirection the layout direction
     * @return {@code true} if {@link Drawable#onLayoutDirectionChanged(int)} changed the
     * Drawable's behavior based on the layout direction.
     */
    public static boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
        // The result comes from the drawable, so false means the drawable's behavior did not
        // change for the new direction.
        return drawable.setLayoutDirection(layoutDirection);
    }


    /**
     * Specifies a tint for {@code drawable}.
     *
     * @param tint color to use for tinting this drawable
     * @see #setTintList(Drawable, ColorStateList)
     */
    public static void setTint(Drawable drawable, int tint) {
        // A single color; to get colors that depend on state, use setTintList.
        drawable.setTint(tint);
    }

    /**
     * Specifies a tint for {@code drawable}.
     *
     * @param tint color to use for tinting this drawable, or {@code null} to clear the tint
     * @see #setTintMode(Drawable, PorterDuff.Mode)
     */
    public static void setTintList(Drawable drawable, ColorStateList tint) {
        // Passing null clears the tint.
        drawable.setTintList(tint);
    }

    /**
     * Specifies a tint blending mode for {@code drawable}.
     *
     * @param tintMode a blending mode to use for applying the color tint, may be {@code null} to
     *                 clear the tint
     * @see #setTintList(Drawable, ColorStateList)
     */
    public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
        // A null mode clears the tint blending mode.
        drawable.setTintMode(tintMode);
    }

    /**
     * Returns the given drawable unchanged.
     */
    public static Drawable wrap(Drawable drawable) {
        // No wrapper is made, so the tint setters above act on the same object the caller holds.
        return drawable;
    }

}
