/*
 * Turns a language code into its display name, serving as the item-label function of the language
 * dialog.
 */
package kr.pelvara.common.setting;

import app.util.TextFormatter;

import kotlin.jvm.functions.Function1;

final class DisplayLanguageName implements Function1<String, String> {
    public static final DisplayLanguageName DISPLAY_LANGUAGE = new DisplayLanguageName();

    @Override
    public final String invoke(String code) {
        return TextFormatter.getLanguageName(code);
    }
}
