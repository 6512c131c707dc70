package com.mivorio.dev335074.app408184;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and resources of the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the theme refers to, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute of the theme gives, or transparent. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.TRANSPARENT;
        }
        return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor() : value.data;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a (themed) context. */
    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a (themed) context, or the given colour when it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        return color != Color.TRANSPARENT ? color : fallback;
    }

    /** The background colour of a theme. */
    public static int getThemeBackgroundColor(Context context, int themeRes) {
        return resolveColor(createThemedContext(context, themeRes), android.R.attr.colorBackground);
    }

    /** Black or white, whichever reads better on the given colour. */
    public static int getContrastColor(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour halfway between two colours. */
    public static int blendColors(int first, int second) {
        return ColorUtils.blendARGB(first, second, 0.5f);
    }
}
