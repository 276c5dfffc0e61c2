package app.util;

import androidx.appcompat.app.AppCompatDelegate;

import kotlin.jvm.internal.Intrinsics;

public final class ThemeManager {
    public static final void applyDefaultTheme() {
        applyTheme(null);
    }

    // The form SettingActivity calls: bit 1 of the mask means the theme argument was left out.
    public static void applyDefaultTheme(ThemeMode themeMode, int mask, Object obj) {
        applyTheme((mask & 1) != 0 ? null : themeMode);
    }

    /**
     * A null mode reads the stored one, defaulting to LIGHT when nothing is saved.
     */
    public static final void applyTheme(ThemeMode themeMode) {
        if (themeMode == null) {
            String storedMode = Prefs.getString("theme.mode", ThemeMode.LIGHT.name());
            Intrinsics.checkNotNullExpressionValue(storedMode, "getString(SrPreference.THEME_MODE, Theme.LIGHT.name)");
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            themeMode = ThemeMode.valueOf(storedMode);
        }
        switch (themeMode) {
            // DEFAULT shares LIGHT's branch, so both pass MODE_NIGHT_NO.
            case LIGHT:
            case DEFAULT:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                return;
            case DARK:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                return;
            default:
                return;
        }
    }

    // Bit 1 of the mask means the theme argument was left out.
    public static void applyTheme$default(ThemeMode themeMode, int mask, Object obj) {
        applyTheme((mask & 1) != 0 ? null : themeMode);
    }
}
