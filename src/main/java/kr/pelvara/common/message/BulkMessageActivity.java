/*
 * Lets the user send one message to a batch of other users chosen by gender, count and target
 * scope, paying points for each recipient. On start, loadUserInfo fetches the per-message cost and
 * then the user's own point balance into two fields, which getTotalCost and updatePointText read
 * to show needed versus remaining points. Clicks on the count buttons refresh that text. The send
 * button checks the three segment choices, the balance and the message body before posting a
 * MessageBulkForm. A successful send clears the input, reports the recipients and reloads the
 * balance.
 */
package kr.pelvara.common.message;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.R;

import androidx.appcompat.app.ActionBar;

import base.BaseActivity;

import kotlin.collections.CollectionsKt;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Arrays;
import java.util.Iterator;

import kr.pelvara.common.Gender;
import kr.pelvara.common.PointProperty;
import kr.pelvara.common.ranchatuser.RanchatUserDto;

import kotlin.Unit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Completable;

import io.reactivex.rxjava3.schedulers.Schedulers;

import kotlin.text.StringsKt;

import app.util.ApiProvider;
import app.util.SchedulerExtensionsKt;
import app.util.RxExtensionsKt;

/**
 * 일괄 쪽지 발송 액티비티
 * 각 체크그룹 선택 상태 판별 후 EditText 내용 없으면 오류 메시지
 * TextView에서 포인트 텍스트 업데이트하여 현재 남은 포인트와 필요 포인트 표시
 */
public final class BulkMessageActivity extends BaseActivity {
    /**
     * Cost of one message in points, set by applyPointProperty; stays 0 until the point settings
     * arrive, so getTotalCost is 0 before then.
     */
    private int messageCost;
    /**
     * The user's current point balance, set by applyUserDto and reloaded after each successful
     * send.
     */
    private int userPoint;

    /**
     * Shows the total cost of the chosen count next to the balance; for 30 recipients at 5 points
     * each with 120 points left, the format receives 150 then 120.
     */
    private void updatePointText() {
        int cost = getTotalCost();
        TextView textView = (TextView) findViewById(R.id.text_need_point);
        // Arrays.copyOf only passes the two-element array as the format varargs; cost comes first
        // and balance second.
        String message = String.format(getString(R.string.need_bulk_message_point), Arrays.copyOf(new Object[]{Integer.valueOf(cost), Integer.valueOf(this.userPoint)}, 2));
        textView.setText(message);
        ((TextView) findViewById(R.id.text_need_point)).setVisibility(0);
    }

    private boolean isAllUsersSelected() {
        boolean selected = true;
        // Only the "all" button counts as selected; the other button or no selection both give
        // false.
        if (((SegmentedGroup) findViewById(R.id.segment_target)).getCheckedRadioButtonId() != R.id.radio_target_all) {
            selected = false;
        }
        return selected;
    }

    private Gender getSelectedGender() {
        // Anything but the male button, including no selection, yields FEMALE, so callers must
        // confirm a choice first, as onSendClick does.
        return ((SegmentedGroup) findViewById(R.id.segment_gender)).getCheckedRadioButtonId() == R.id.radio_male ? Gender.MALE : Gender.FEMALE;
    }

    private int getSelectedCount() {
        int checked = ((SegmentedGroup) findViewById(R.id.segment_count)).getCheckedRadioButtonId();
        // Maps the three count buttons to 10, 30 or 50; with none checked the result is 0, which
        // makes getTotalCost 0 too.
        return checked == R.id.radio_count_10 ? 10 : checked == R.id.radio_count_30 ? 30 : checked == R.id.radio_count_50 ? 50 : 0;
    }

    private int getTotalCost() {
        // Example: 50 recipients at 3 points each gives 150.
        return getSelectedCount() * this.messageCost;
    }

    /**
     * Attached only to the count buttons, since gender and target do not change the cost.
     */
    private static void onPointRadioClick(BulkMessageActivity activity, View view) {
        activity.updatePointText();
    }

    private static void onSendClick(BulkMessageActivity activity, View view) {
        int genderId = ((SegmentedGroup) activity.findViewById(R.id.segment_gender)).getCheckedRadioButtonId();
        int targetId = ((SegmentedGroup) activity.findViewById(R.id.segment_target)).getCheckedRadioButtonId();
        int countId = ((SegmentedGroup) activity.findViewById(R.id.segment_count)).getCheckedRadioButtonId();
        // getCheckedRadioButtonId returns -1 when a group has nothing checked, so all three groups
        // need a choice before balance or text are looked at.
        if (genderId != -1 && targetId != -1 && countId != -1) {
            // The balance is checked before the message text, so with both problems only the point
            // warning appears; a cost of 150 against 120 points stops here.
            if (activity.getTotalCost() > activity.userPoint) {
                Toast.makeText(activity, activity.getString(R.string.not_enough_point), 0).show();
                return;
            }
            String content = ((EditText) activity.findViewById(R.id.edit_message)).getText().toString();
            // isBlank rejects empty text and text made only of whitespace.
            if (StringsKt.isBlank(content)) {
                Toast.makeText(activity, activity.getString(R.string.empty_message), 0).show();
                return;
            }
            MessageBulkForm form = new MessageBulkForm(activity.getSelectedGender(), activity.getSelectedCount(), activity.isAllUsersSelected(), content);
            // On success the response is the list of recipient nicknames.
            SchedulerExtensionsKt.subscribeWithRetry(ApiProvider.getApiService().sendBulkMessage(form), activity, nicknames -> {
                ((EditText) activity.findViewById(R.id.edit_message)).setText("");
                // Joins the nicknames one per line with no prefix, suffix or limit, and fills the
                // string with the recipient count followed by that list.
                String message = String.format(activity.getString(R.string.success_bulk_message), Arrays.copyOf(new Object[]{Integer.valueOf(nicknames.size()), CollectionsKt.joinToString(nicknames, "\n", "", "", -1, "...", null)}, 2));
                Toast.makeText(activity, message, 1).show();
                // Reloads cost and balance so the shown remaining points reflect the points just
                // spent.
                activity.loadUserInfo();
                return Unit.INSTANCE;
            }, null);
            return;
        }
        Toast.makeText(activity, activity.getString(R.string.select_all_options), 0).show();
    }

    // 포인트 설정과 사용자 포인트를 차례로 불러온 뒤 필요 포인트 표시 갱신
    private final void loadUserInfo() {
        BulkMessageActivity activity = this;
        // andThen starts the user-info request only after the point-settings request completes, so
        // both fields are set before the final callback; each doOnNext writes its field on the
        // main thread. component3 is the third component of PointProperty.
        Completable completable = ApiProvider.getApiService().getPointProperty().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(property -> applyPointProperty(activity, property)).ignoreElements().andThen(ApiProvider.getApiService().getMyInfo().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(dto -> applyUserDto(activity, dto)).ignoreElements());
        // Once both requests complete, redraws the cost text with the new values.
        RxExtensionsKt.subscribeWithRetry(completable, this, () -> {
            updatePointText();
            return Unit.INSTANCE;
        }, null);
    }

    private static void applyPointProperty(BulkMessageActivity activity, PointProperty property) {
        activity.messageCost = property.component3();
    }

    private static void applyUserDto(BulkMessageActivity activity, RanchatUserDto dto) {
        activity.userPoint = dto.getPoint();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulk_message);
        setTitle(getString(R.string.title_bulk_message));
        loadUserInfo();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setElevation(0.0f);
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // Giving all seven buttons an empty StateListDrawable, which holds no state images,
        // removes the default radio indicator.
        Iterable radioButtons = CollectionsKt.listOf(new RadioButton[]{(RadioButton) findViewById(R.id.radio_male), (RadioButton) findViewById(R.id.radio_female), (RadioButton) findViewById(R.id.radio_count_10), (RadioButton) findViewById(R.id.radio_count_30), (RadioButton) findViewById(R.id.radio_count_50), (RadioButton) findViewById(R.id.radio_target_all), (RadioButton) findViewById(R.id.radio_target_other)});
        Iterator iterator = radioButtons.iterator();
        while (iterator.hasNext()) {
            ((RadioButton) iterator.next()).setButtonDrawable(new StateListDrawable());
        }
        Iterable countButtons = CollectionsKt.listOf(new RadioButton[]{(RadioButton) findViewById(R.id.radio_count_10), (RadioButton) findViewById(R.id.radio_count_30), (RadioButton) findViewById(R.id.radio_count_50)});
        Iterator iterator2 = countButtons.iterator();
        while (iterator2.hasNext()) {
            ((RadioButton) iterator2.next()).setOnClickListener(view -> onPointRadioClick(this, view));
        }
        ((Button) findViewById(R.id.button_send)).setOnClickListener(view -> onSendClick(this, view));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item goes to the superclass; this one finishes the screen and reports the
        // event as handled.
        if (item.getItemId() != 16908332) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }
}
