/*
 * Sorts language codes alphabetically by the display name TextFormatter gives each, not by the
 * codes themselves.
 */
package kr.pelvara.common.setting;

import app.util.TextFormatter;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders language codes by their display names. */
public final class CustomLanguageComparator implements Comparator<String> {

    @Override
    public final int compare(String o1, String o2) {
        // Codes with equal display names compare as 0.
        return ComparisonsKt.compareValues(TextFormatter.getLanguageName(o1), TextFormatter.getLanguageName(o2));
    }
}
