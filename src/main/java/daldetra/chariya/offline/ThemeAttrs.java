/*
 * Static helpers that resolve one attribute against a context's theme through
 * obtainStyledAttributes, always recycling the TypedArray afterwards. The primary and secondary
 * colour getters read text colours, so they give toolbar colours only when passed a context that
 * carries the toolbar theme, such as one made by getThemedContext.
 */
package daldetra.chariya.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of a context's theme. The screens read their control colours from the toolbar
 * theme (the app attribute toolbar_theme): the primary colour is that theme's text colour, the
 * secondary one its dimmer secondary text colour, so both stand out on the toolbar background.
 */
public final class ThemeAttrs {

    /** The colour the theme sets for attr, or Color.TRANSPARENT when it sets none. */
    public static int getColor(Context context, int attr) {
        return getColor(context, attr, Color.TRANSPARENT);
    }

    /** The resource id the theme sets for attr, or 0 when it sets none. */
    public static int getResourceId(Context context, int attr) {
        // A one-element array, so index 0 holds attr's value.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            // Recycled in finally, so the array is returned to the pool even when reading throws.
            a.recycle();
        }
    }

    /** context with the theme themeResId laid over its own theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        // A new wrapper on each call; the given context itself is unchanged.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** Colour of text and icons on the toolbar: the theme's primary text colour. */
    public static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * Colour of controls that are switched off: the theme's secondary text colour, or fallback
     * when the theme sets none.
     */
    public static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Shared by both public colour getters; fallback is returned when the theme leaves attr unset.
     */
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // A colour state list gives its default colour.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
