/*
 * Null-or-empty string checks built on TextUtils.isEmpty.
 */
package app.util;

import android.text.TextUtils;

public abstract class StringUtils {
    public static String emptyIfBlank(String input) {
        // TextUtils.isEmpty does not count whitespace as empty, so "  " is returned unchanged,
        // while null and "" give "".
        if (isAnyEmpty(input)) {
            return "";
        }
        return input;
    }

    public static boolean isAnyEmpty(String... inputStrings) {
        for (String string : inputStrings) {
            if (TextUtils.isEmpty(string)) {
                return true;
            }
        }
        return false;
    }

    public static boolean allEqual(String... inputStrings) {
        // Needs at least one argument because the first element is read; a null or empty member
        // gives false.
        if (isAnyEmpty(inputStrings)) {
            return false;
        }
        String firstString = inputStrings[0];
        for (String string : inputStrings) {
            if (!firstString.equals(string)) {
                return false;
            }
        }
        return true;
    }
}
