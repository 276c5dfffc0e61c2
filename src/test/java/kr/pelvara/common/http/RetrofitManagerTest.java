/*
 * Runs calls through RetrofitManager on a plain BaseActivity and checks what it does on screen: a
 * progress dialog, a retry dialog that repeats the call, and the dialogs for 400, 401 and 426
 * responses. failNext makes only the next backend call fail, so a retried or later call succeeds.
 * Each case waits for a new AlertDialog with nextAlert(), presses its positive button, and then
 * checks the callbacks and the activity.
 */
package kr.pelvara.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import api.ApiService;
import base.BaseActivity;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.R;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

/** RetrofitManager's own job on a screen: progress, retry, and the 400 / 401 / 426 dialogs. */
public class RetrofitManagerTest extends AppTestBase {
    private ApiService api;
    private BaseActivity activity;

    @Before
    public void openScreen() {
        api = RetrofitManager.INSTANCE.getChattingApi();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /**
     * Remembers the latest dialog so that one already showing is not taken as the new one, then
     * waits for a different AlertDialog.
     */
    private static AlertDialog nextAlert() {
        Dialog before = ShadowDialog.getLatestDialog();
        until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling the main looper runs the work the click queued before the caller asserts.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void progressThenRetryDialogRetriesTheCall() {
        List<RanchatUserDto> got = new ArrayList<>();
        // With all three flags set, the failing call first shows a progress dialog, then hides it
        // and shows server_error. Confirming retries the call, which now succeeds with 0 points.
        backend.failNext(500, "down");
        RetrofitManager.INSTANCE.executeObservable(activity, api.getMyInfo(),
                me -> { got.add(me); return Unit.INSTANCE; }, null, true, true, true);
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        AlertDialog retry = nextAlert();
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.server_error), message(retry));
        confirm(retry);
        until(() -> !got.isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, got.get(0).getPoint());
    }

    @Test
    public void serverErrorDialogs() {
        // A one-element array lets the lambda count the onError calls.
        int[] errors = {0};
        Function0<Unit> onError = () -> { errors[0]++; return Unit.INSTANCE; };

        // A 400 shows the server's own message text and calls onError once.
        backend.failNext(400, "Nickname taken");
        RetrofitManager.INSTANCE.executeObservable(activity, api.getMyInfo(), null, onError, false, true, false);
        AlertDialog dialog = nextAlert();
        assertEquals("Nickname taken", message(dialog));
        confirm(dialog);
        assertEquals(1, errors[0]);

        // 426 shows the update prompt even where a retry dialog was asked for.
        backend.failNext(426, "too old");
        RetrofitManager.INSTANCE.executeCompletable(activity, api.updateUseAlarm(true), null, onError, false, true, true);
        dialog = nextAlert();
        assertEquals(activity.getString(R.string.update_required_message), message(dialog));
        // Confirming the update prompt opens the market page for this package and calls onError.
        // With checkActivities on and nothing to handle that link, a second prompt must still
        // close without a crash, bringing the count to 3.
        confirm(dialog);
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(2, errors[0]);
        shadowOf(activity.getApplication()).checkActivities(true); // no store app: no crash
        backend.failNext(426, "too old");
        RetrofitManager.INSTANCE.executeCompletable(activity, api.updateUseAlarm(true), null, onError, false, true, true);
        confirm(nextAlert());
        assertEquals(3, errors[0]);

        // A 401 shows unauthorized_message, and confirming finishes the activity without calling
        // onError, so the count stays at 3.
        backend.failNext(401, "expired");
        RetrofitManager.INSTANCE.executeCompletable(activity, api.updateUseAlarm(true), null, onError, false, true, false);
        dialog = nextAlert();
        assertEquals(activity.getString(R.string.unauthorized_message), message(dialog));
        confirm(dialog);
        assertTrue(activity.isFinishing());
        assertEquals(3, errors[0]);
    }

    @Test
    public void badRequestWithAPageForBodyStillShowsItsDialog() {
        int[] errors = {0};
        // An HTML page as the error body still gets a dialog titled bad_request, and onError runs
        // once.
        ResponseBody page = ResponseBody.create("<html><body>400 Bad Request</body></html>", MediaType.get("text/html"));
        RetrofitManager.INSTANCE.executeObservable(activity, Observable.error(new HttpException(Response.error(400, page))),
                null, () -> { errors[0]++; return Unit.INSTANCE; }, false, true, false);
        AlertDialog dialog = nextAlert();
        assertEquals(activity.getString(R.string.bad_request), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        confirm(dialog);
        assertEquals(1, errors[0]);
    }

    @Test
    public void disposingTheHandleStopsTheRequest() {
        // Disposing right after the first main-looper pass means onNext never runs, even after 500
        // ms.
        List<RanchatUserDto> got = new ArrayList<>();
        Disposable request = RetrofitManager.INSTANCE.executeObservable(activity, api.getMyInfo(),
                me -> { got.add(me); return Unit.INSTANCE; }, null, false, true, false);
        ShadowLooper.idleMainLooper();
        request.dispose();
        idle(500);
        assertTrue(got.isEmpty());
    }
}
