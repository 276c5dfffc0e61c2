package kr.pelvara.common.setting;

import android.widget.Toast;

import app.chat.StringIds;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Completion callback for account deletion. It shows a short success toast, then finishes the
 * activity and the activities below it in its task.
 */
final class DeleteAccountAction implements Function0<Unit> {
    final SettingActivity activity;

    DeleteAccountAction(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke() {
        onAccountDeleted();
        return Unit.INSTANCE;
    }

    public final void onAccountDeleted() {
        Toast.makeText(activity, StringIds.success_delete_account, Toast.LENGTH_SHORT).show();
        androidx.core.app.ActivityCompat.finishAffinity(activity);
    }
}
