/*
 * Builds the settings screen, wiring each row and switch to either the server or local
 * preferences. Three switches (alarm, search, room accept) start from the user record fetched at
 * startup and send each change back through the API service; the gender prompt, vibration,
 * send-by-enter and theme switches live only in Prefs. The language label and pref are shared with
 * LanguageSelectAction, which rewrites them when the user picks from the sorted server language
 * list. Other rows open policy pages, blocked users, avatar, premium and greeting screens, or run
 * account deletion after a confirmation dialog.
 */
package kr.pelvara.common.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.switchmaterial.SwitchMaterial;

import app.chat.IdRes;
import app.chat.LayoutRes;
import app.chat.StringIds;
import app.chat.ThemeActivity;

import app.dialog.DeleteAccountDialogFragment;

import event.RecreateEvent;

import app.ui.ListDialogFragment;

import app.common.ChatUser;

import app.util.ApiProvider;
import app.util.AppUtilsKt;
import app.util.Prefs;
import app.util.RxExtensionsKt;
import app.util.SchedulerExtensionsKt;
import app.util.TextFormatter;
import app.util.ThemeManager;
import app.util.ThemeMode;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import kr.pelvara.common.avatar.AvatarSelectActivity;
import kr.pelvara.common.country.CountryDto;
import kr.pelvara.common.friend.BlockedUserActivity;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.setting.premium.AutoGreetingMessageActivity;
import kr.pelvara.common.setting.premium.PremiumSubscriptionActivity;

public final class SettingActivity extends ThemeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_setting);
        setTitle(StringIds.getting_setting_title);

        // The trailing mask and marker arguments select the Kotlin default parameters.
        SchedulerExtensionsKt.subscribeWithProgressDefaults(ApiProvider.getApiService().getMyInfo(), this, (RanchatUserDto ranchatUserDto) -> {
            ((SwitchMaterial) findViewById(IdRes.alarmSwitch)).setChecked(ranchatUserDto.getUseAlarm());
            ((SwitchMaterial) findViewById(IdRes.searchSwitch)).setChecked(ranchatUserDto.getUseSearch());
            ((SwitchMaterial) findViewById(IdRes.acceptRoomSwitch)).setChecked(ranchatUserDto.getUseAllowRoomAccept());
            // Unit.INSTANCE satisfies the Kotlin function type the subscribe helper expects.
            return Unit.INSTANCE;
        }, null, 4, null);

        ((SwitchMaterial) findViewById(IdRes.doNotAskGenderSwitch)).setChecked(Prefs.getBoolean("do.not.ask.gender", false));
        ((SwitchMaterial) findViewById(IdRes.vibrationSwitch)).setChecked(Prefs.getBoolean("do.not.vibration", false));
        ((SwitchMaterial) findViewById(IdRes.themeSwitch)).setChecked(
                ThemeMode.DARK.name().equals(Prefs.getString("theme.mode", ThemeMode.LIGHT.name())));
        ((SwitchMaterial) findViewById(IdRes.sendByEnterSwitch)).setChecked(Prefs.getBoolean("send.by.enter", false));

        // Shows the language the user picked, or the one from the server while none is stored.
        loadPriorityLanguage();

        ((TextView) findViewById(IdRes.versionText)).setText(
                getString(StringIds.version_title) + " (" + AppUtilsKt.getVersionName(this) + ")");

        ((RelativeLayout) findViewById(IdRes.languageRow)).setOnClickListener(view ->
                SchedulerExtensionsKt.subscribeWithRetryDefaults(ApiProvider.getApiService().getLanguages(), this, (List<String> languageList) -> {
                    // sortedWith returns a new list ordered by display name and is stable, so
                    // codes sharing a name keep the server's order.
                    List<String> sortedList = CollectionsKt.sortedWith(languageList, new CustomLanguageComparator());
                    // LanguageSelectAction handles the pick and DisplayLanguageName supplies each
                    // row's label, so rows show names while codes are what get stored.
                    ListDialogFragment dialog = new ListDialogFragment<>(sortedList, null, null,
                            new LanguageSelectAction(this), DisplayLanguageName.DISPLAY_LANGUAGE, 6, null);
                    // Every tap on the row makes a fresh language request and a fresh dialog.
                    getSupportFragmentManager().beginTransaction()
                            .add(dialog, "selectLanguageDialog")
                            .commit();
                    return Unit.INSTANCE;
                }, null, 4, null));

        ((SwitchMaterial) findViewById(IdRes.alarmSwitch)).setOnCheckedChangeListener((button, checked) ->
                RxExtensionsKt.subscribeCompletable(
                        ApiProvider.getApiService().updateUseAlarm(((SwitchMaterial) findViewById(IdRes.alarmSwitch)).isChecked()),
                        this, null, null, 6, null));

        ((SwitchMaterial) findViewById(IdRes.searchSwitch)).setOnCheckedChangeListener((button, checked) ->
                RxExtensionsKt.subscribeCompletable(
                        ApiProvider.getApiService().updateUseSearch(((SwitchMaterial) findViewById(IdRes.searchSwitch)).isChecked()),
                        this, null, null, 6, null));

        ((SwitchMaterial) findViewById(IdRes.acceptRoomSwitch)).setOnCheckedChangeListener((button, checked) ->
                RxExtensionsKt.subscribeCompletable(
                        ApiProvider.getApiService().updateUseAllowRoomAccept(((SwitchMaterial) findViewById(IdRes.acceptRoomSwitch)).isChecked()),
                        this, null, null, 6, null));

        ((SwitchMaterial) findViewById(IdRes.doNotAskGenderSwitch)).setOnCheckedChangeListener((button, checked) -> {
            // The new value is the negation of the stored pref rather than the listener's
            // argument; since the switch was loaded from the same pref, both agree. Example:
            // stored false, a tap checks the switch, isChecked is true, setChecked(true) changes
            // nothing so the listener does not fire again, and true is saved.
            boolean isChecked = !Prefs.getBoolean("do.not.ask.gender", false);
            ((SwitchMaterial) findViewById(IdRes.doNotAskGenderSwitch)).setChecked(isChecked);
            // Saved last, so the next tap negates this value.
            Prefs.putBoolean("do.not.ask.gender", isChecked);
        });

        ((SwitchMaterial) findViewById(IdRes.vibrationSwitch)).setOnCheckedChangeListener((button, checked) -> {
            // Same toggle pattern as the gender switch, on the vibration key.
            boolean isChecked = !Prefs.getBoolean("do.not.vibration", false);
            ((SwitchMaterial) findViewById(IdRes.vibrationSwitch)).setChecked(isChecked);
            Prefs.putBoolean("do.not.vibration", isChecked);
        });

        ((SwitchMaterial) findViewById(IdRes.sendByEnterSwitch)).setOnCheckedChangeListener((button, checked) -> {
            // Same toggle pattern, on the send-by-enter key.
            boolean isChecked = !Prefs.getBoolean("send.by.enter", false);
            ((SwitchMaterial) findViewById(IdRes.sendByEnterSwitch)).setChecked(isChecked);
            Prefs.putBoolean("send.by.enter", isChecked);
        });

        ((SwitchMaterial) findViewById(IdRes.themeSwitch)).setOnCheckedChangeListener((button, checked) -> {
            // True when the stored mode is LIGHT, meaning the tap switches to DARK; with nothing
            // stored the default LIGHT applies. Example: stored LIGHT gives true, the switch is
            // checked and DARK is saved; a later tap reads DARK, gives false and saves LIGHT.
            boolean isChecked = ThemeMode.LIGHT.name().equals(Prefs.getString("theme.mode", ThemeMode.LIGHT.name()));
            ((SwitchMaterial) findViewById(IdRes.themeSwitch)).setChecked(isChecked);
            Prefs.putString(
                    "theme.mode",
                    (isChecked ? ThemeMode.DARK : ThemeMode.LIGHT).name()
            );
            ThemeManager.applyDefaultTheme(null, 1, null);
            // A RecreateEvent goes out on the event bus once the mode is saved and the default
            // theme applied, for subscribers to rebuild with it.
            bus.EventBus.getInstance().post(new RecreateEvent());
        });

        ((TextView) findViewById(IdRes.blockedUsersRow)).setOnClickListener(view ->
                startActivity(new Intent(this, BlockedUserActivity.class)));

        ((TextView) findViewById(IdRes.deleteAccountRow)).setOnClickListener(view -> {
            DeleteAccountDialogFragment dialog = new DeleteAccountDialogFragment();
            // The callback gets the dialog's answer; only true starts deletion, and false sends
            // nothing.
            dialog.setOnConfirm((Boolean confirmed) -> {
                if (confirmed) {
                    // When the deletion request completes, DeleteAccountAction shows a toast and
                    // finishes this activity and those beneath it.
                    RxExtensionsKt.subscribeCompletable(ApiProvider.getApiService().deleteAccount(), this,
                            new DeleteAccountAction(this), null, 4, null);
                }
                return Unit.INSTANCE;
            });
            // Added by tag with no container view, like the other dialogs here.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(dialog, "deleteAccountDialog")
                    .commit();
        });

        ((TextView) findViewById(IdRes.privacyPolicyRow)).setOnClickListener(view -> {
            // Only a Korean locale gets the Korean page; every other language gets the English
            // one.
            boolean isKorean = "ko".equals(ChatUser.getLocale().getLanguage());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(isKorean
                    ? "https://docs.example/policy/privacy.html"
                    : "https://docs.example/policy/privacy-en.html"));
            // ACTION_VIEW with a web address lets the system pick an app to open it.
            startActivity(intent);
        });

        ((TextView) findViewById(IdRes.eulaRow)).setOnClickListener(view -> {
            // Same locale rule as the privacy policy row, for the EULA page.
            boolean isKorean = "ko".equals(ChatUser.getLocale().getLanguage());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(isKorean
                    ? "https://docs.example/policy/eula.html"
                    : "https://docs.example/policy/eula-last.html"));
            startActivity(intent);
        });

        ((TextView) findViewById(IdRes.autoGreetingRow)).setOnClickListener(view ->
                SchedulerExtensionsKt.subscribeWithRetryDefaults(ApiProvider.getApiService().getMyInfo(), this, (RanchatUserDto ranchatUserDto) -> {
                    // User info is fetched afresh on each tap; non-premium users get a long toast
                    // and the payment screen, premium users the greeting editor.
                    if (!ranchatUserDto.getPremium()) {
                        Toast.makeText(this, getString(StringIds.auto_message_need_premium), Toast.LENGTH_LONG).show();
                        AppUtilsKt.openPaymentActivity(this);
                    } else {
                        Intent intent = new Intent(this, AutoGreetingMessageActivity.class);
                        startActivity(intent);
                    }
                    return Unit.INSTANCE;
                }, null, 4, null));

        ((TextView) findViewById(IdRes.premiumRow)).setOnClickListener(view -> {
            // The premium row opens the subscription screen directly, with no premium check.
            Intent intent = new Intent(this, PremiumSubscriptionActivity.class);
            startActivity(intent);
        });

        ((RelativeLayout) findViewById(IdRes.nothingRow1)).setOnClickListener(view -> { });
        ((RelativeLayout) findViewById(IdRes.nothingRow2)).setOnClickListener(view -> { });
        ((RelativeLayout) findViewById(IdRes.nothingRow3)).setOnClickListener(view -> { });
        ((RelativeLayout) findViewById(IdRes.nothingRow4)).setOnClickListener(view -> { });
        ((TextView) findViewById(IdRes.versionText)).setOnClickListener(view -> { });
        ((RelativeLayout) findViewById(IdRes.nothingRow5)).setOnClickListener(view -> { });
        ((RelativeLayout) findViewById(IdRes.nothingRow6)).setOnClickListener(view -> { });

        ((RelativeLayout) findViewById(IdRes.avatarRow)).setOnClickListener(view -> {
            Intent intent = new Intent(this, AvatarSelectActivity.class);
            startActivity(intent);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar Up button; finishing returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadPriorityLanguage() {
        // A null default marks that no language has been stored yet.
        String selectLanguage = Prefs.getString("priority.select.language", null);
        if (selectLanguage != null) {
            // A stored code wins and no request is made.
            String displayName = TextFormatter.getLanguageName(selectLanguage);
            ((TextView) findViewById(IdRes.languageText)).setText(displayName);
            return;
        }

        // Reached only while no language is stored: the server's language fills the label and the
        // stored pref.
        SchedulerExtensionsKt.subscribeWithProgressDefaults(ApiProvider.getApiService().getCountry(), this, (CountryDto countryDto) -> {
            // The server's language code is what gets stored, with TextFormatter producing only
            // the label.
            String languageCode = countryDto.getLanguageCode();
            String displayName = TextFormatter.getLanguageName(languageCode);

            ((TextView) findViewById(IdRes.languageText)).setText(displayName);
            // Storing the code means later visits take the early branch above without asking the
            // server.
            Prefs.putString("priority.select.language", languageCode);
            return Unit.INSTANCE;
        }, null, 4, null);
    }
}
