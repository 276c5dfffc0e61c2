/*
 * Applies a pick from the language dialog: stores the chosen code and shows its display name in
 * the settings screen's language label.
 */
package kr.pelvara.common.setting;

import android.widget.TextView;

import app.chat.IdRes;

import app.util.Prefs;
import app.util.TextFormatter;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class LanguageSelectAction implements Function2<String, Integer, Unit> {
    final SettingActivity activity;

    LanguageSelectAction(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(String item, Integer index) {
        // loadPriorityLanguage reads this key first, so the pick outranks the server's language.
        Prefs.putString("priority.select.language", item);
        ((TextView) activity.findViewById(IdRes.languageText)).setText(TextFormatter.getLanguageName(item));
        return Unit.INSTANCE;
    }
}
