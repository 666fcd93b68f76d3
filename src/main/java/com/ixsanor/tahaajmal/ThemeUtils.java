/*
 * Turns theme attributes of a given context into resource ids and colours, and wraps a context in
 * another theme. The text-colour helpers build on resolveColor, and the dimming helper scales a
 * colour's alpha by the theme's disabled alpha.
 */
package com.ixsanor.tahaajmal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points at, or 0.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference stays unresolved, so value.data holds the referenced
        // resource id rather than its final value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // An attribute the theme does not set gives Color.TRANSPARENT, and the TypedArray is
        // recycled before returning.
        int color = a.getColor(0, Color.TRANSPARENT);
        a.recycle();
        return color;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour at the theme's disabled alpha.
     */
    static int getDimmedTextColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 is used when the theme defines no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha byte changes and the RGB bits are kept by the mask. For example, alpha
        // 0.5 on opaque 0xFFFF0000 gives (int)(0.5 * 255) = 127, so the result is 0x7FFF0000.
        return ((int) (alpha * Color.alpha(color)) << 24) | (color & 0x00FFFFFF);
    }
}
