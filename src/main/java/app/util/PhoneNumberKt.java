/*
 * Phone-number format check, plus a default value for null strings.
 */
package app.util;

import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

public final class PhoneNumberKt {
    /**
     * Digits only, with no separators: "01", then one of 0, 1 or 6-9, then 7 or 8 digits, so 10 or
     * 11 digits in all; "01012345678" matches.
     */
    private static Pattern PHONE_PATTERN = Pattern.compile("^01(?:0|1|[6-9])(\\d{7}|\\d{8})$");

    public static final boolean isValidPhone(String phoneNumber) {
        Intrinsics.checkNotNullParameter(phoneNumber, "<this>");
        return PHONE_PATTERN.matcher(phoneNumber).find();
    }

    public static final String defaultIfNull(String str, String defaultStr) {
        Intrinsics.checkNotNullParameter(defaultStr, "defaultStr");
        return str == null ? defaultStr : str;
    }
}
