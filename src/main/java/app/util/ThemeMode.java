/*
 * ThemeManager reads these by name with valueOf, so the names must match saved values.
 */
package app.util;

public enum ThemeMode {
    LIGHT,
    DARK,
    DEFAULT
}
