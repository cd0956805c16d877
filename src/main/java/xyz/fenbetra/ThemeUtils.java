package xyz.fenbetra;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads values out of themes: which resource a theme attribute points at, and the colours a
 * theme gives.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute of the context's theme points at, such as the style that
     * toolbar_theme names.
     *
     * @param context Context whose theme is read
     * @param attr The attribute, for example R.attr.toolbar_theme
     * @return The resource id, or 0 when the theme does not set the attribute
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with a theme style laid over it, the way a view given android:theme
     * sees it.
     *
     * @param context Context whose theme is the base
     * @param themeResId The style to lay over it, for example a toolbar theme
     * @return A new theme; the context's own theme is not changed
     */
    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The colour of android:textColorPrimary in the theme; for a colour state list its default
     * colour.
     *
     * @param theme The theme to read
     * @return The colour, or black when the theme does not set it
     */
    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The colour of a colour attribute in the theme, or the given fallback when it is not set.
     */
    static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
