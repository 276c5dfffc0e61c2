/*
 * Shows the user's received messages in a pull-to-refresh list and lets them reply, delete a
 * message or block its sender. loadMessages fetches the full list and installs a new
 * MessageAdapter each time, on start and on every refresh. Delete and block also rebuild the list,
 * from the server's reply or by loading again. The adapter binds each row and routes its menu and
 * row clicks to confirmation dialogs or to the send-mail dialog. A floating button opens the bulk
 * message screen.
 */
package kr.pelvara.common.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.hdodenhof.circleimageview.CircleImageView;

import app.R;

import androidx.appcompat.app.ActionBar;

import base.BaseActivity;

import bus.EventBus;

import mail.SendMailDialog;

import event.RefreshMessagesEvent;

import java.util.List;

import kr.pelvara.common.Gender;

import kotlin.Unit;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.util.ApiProvider;
import app.util.AppUtilsKt;
import app.util.SchedulerExtensionsKt;
import app.util.RxExtensionsKt;
import app.util.TextFormatter;

/**
 * 메일함 화면 액티비티
 */
public final class MailBoxActivity extends BaseActivity {
    /**
     * Current adapter; replaced by a new instance on every load or delete rather than updated in
     * place.
     */
    private MessageAdapter adapter;

    /**
     * Called by the swipe-refresh listener; loadMessages turns the spinner off when it finishes.
     */
    private static void onRefreshMessages(MailBoxActivity activity) {
        activity.loadMessages();
    }

    private static void openBulkMessage(MailBoxActivity activity, View view) {
        activity.startActivity(new Intent(activity, BulkMessageActivity.class));
    }

    /**
     * Rebuilds the list from the full server response and stops the pull-to-refresh spinner. The
     * empty text shows only when the list has no items.
     */
    private void loadMessages() {
        // The second callback given here also turns the spinner off.
        SchedulerExtensionsKt.subscribeWithRetry(ApiProvider.getApiService().getMessages(), this, it -> {
            adapter = new MessageAdapter(it);
            ((RecyclerView) findViewById(R.id.recycler_messages)).setAdapter(adapter);
            ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh)).setRefreshing(false);
            ((TextView) findViewById(R.id.text_empty)).setVisibility(it.isEmpty() ? View.VISIBLE : View.GONE);
            return Unit.INSTANCE;
        }, () -> {
            ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh)).setRefreshing(false);
            return Unit.INSTANCE;
        });
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_box);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setElevation(0.0f);
            bar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.title_mail_box);
        ((RecyclerView) findViewById(R.id.recycler_messages)).setLayoutManager((RecyclerView.LayoutManager) new LinearLayoutManager(this));
        ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh)).setOnRefreshListener(() -> onRefreshMessages(this));
        ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh)).setColorSchemeResources(new int[]{R.color.refresh_indicator});
        // Loads the list, then posts a RefreshMessagesEvent on the shared event bus for other
        // subscribers.
        loadMessages();
        EventBus.getInstance().post(new RefreshMessagesEvent());
        ((FloatingActionButton) findViewById(R.id.fab_bulk_message)).setOnClickListener(view -> openBulkMessage(this, view));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up button, which finishes this screen.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    
    /**
     * Non-static inner class, so every instance belongs to a MailBoxActivity; static code such as
     * deleteMessage must create it through activity.new.
     */
    public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        private final List<MessageDto> messages;

        public MessageAdapter(List<MessageDto> dataList) {
            this.messages = dataList;
        }

        /**
         * Anchors the popup to the row's menu icon and sends the chosen item to onMessageMenuItem.
         */
        private final void showMessageMenu(View itemView, MailBoxActivity activity, MessageDto data, View view) {
            PopupMenu popup = new PopupMenu(itemView.getContext(), (ImageView) itemView.findViewById(R.id.image_menu));
            popup.inflate(R.menu.menu_message);
            popup.setOnMenuItemClickListener(item -> onMessageMenuItem(activity, data, item));
            popup.show();
        }

        /**
         * Builds one confirmation dialog for delete and block, differing only in message, button
         * text and action; any other item is consumed with no dialog. Cancel has no listener, so
         * it only closes the dialog.
         */
        private static final boolean onMessageMenuItem(MailBoxActivity activity, MessageDto data, MenuItem item) {
            AlertDialog.Builder builder;
            int positiveTextId;
            DialogInterface.OnClickListener listener;
            if (item.getItemId() == R.id.action_delete) {
                builder = new AlertDialog.Builder(activity).setMessage(R.string.confirm_delete_message);
                positiveTextId = R.string.delete;
                listener = (dialog, which) -> deleteMessage(data, activity, dialog, which);
            } else if (item.getItemId() != R.id.action_block) {
                return true;
            } else {
                builder = new AlertDialog.Builder(activity).setMessage(R.string.confirm_block_user);
                positiveTextId = R.string.block;
                listener = (dialog, which) -> blockUser(data, activity, dialog, which);
            }
            builder.setPositiveButton(positiveTextId, listener).setNegativeButton(R.string.cancel, null).show();
            return true;
        }

        /**
         * The server answers the delete with the remaining messages, so the list is rebuilt from
         * that reply without another load; the refresh spinner is not touched here.
         */
        private static final void deleteMessage(MessageDto data, MailBoxActivity activity, DialogInterface dialog, int which) {
            SchedulerExtensionsKt.subscribeWithRetry(ApiProvider.getApiService().deleteMessage(data.getMessageId()), activity, it -> {
                activity.adapter = activity.new MessageAdapter(it);
                ((RecyclerView) activity.findViewById(R.id.recycler_messages)).setAdapter(activity.adapter);
                ((TextView) activity.findViewById(R.id.text_empty)).setVisibility(it.isEmpty() ? View.VISIBLE : View.GONE);
                return Unit.INSTANCE;
            }, null);
        }

        /**
         * Blocking returns no list, so the whole mailbox is fetched again once the call completes.
         */
        private static final void blockUser(MessageDto data, MailBoxActivity activity, DialogInterface dialog, int which) {
            RxExtensionsKt.subscribeWithRetry(ApiProvider.getApiService().blockUser(data.getUserId()), activity, () -> {
                activity.loadMessages();
                return Unit.INSTANCE;
            }, null);
        }
        /**
         * Fetches the current user first because the dialog takes both that profile and the other
         * user's id; it is then shown by adding it under a tag in a fragment transaction.
         */
        private final void showSendMailDialog(MailBoxActivity activity, MessageDto data, View view) {
            SchedulerExtensionsKt.subscribeWithRetry(ApiProvider.getApiService().getMyInfo(), activity, it -> {
                SendMailDialog sendBoxDialog = new SendMailDialog();
                sendBoxDialog.setUser(it);
                sendBoxDialog.setOtherUserId(data.getUserId());
                activity.getSupportFragmentManager().beginTransaction().add(sendBoxDialog, "SendMailDialog").commit();
                return Unit.INSTANCE;
            }, null);
        }
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageViewHolder(parent);
        }

        public int getItemCount() {
            return this.messages.size();
        }

        @Override
        public void onBindViewHolder(final MessageViewHolder holder, int position) {
            // Row views are recycled, so every text, listener and image is set again on each bind.
            final MessageDto data = this.messages.get(position);
            View itemView = holder.itemView;
            MailBoxActivity activity = MailBoxActivity.this;
            ((TextView) itemView.findViewById(R.id.text_date)).setText(TextFormatter.formatRelativeTime(data.getCreatedAt()));
            ((TextView) itemView.findViewById(R.id.text_nickname)).setText(data.getNickname());
            ((TextView) itemView.findViewById(R.id.text_content)).setText(data.getContent());
            ((ImageView) itemView.findViewById(R.id.image_menu)).setOnClickListener(view -> showMessageMenu(itemView, activity, data, view));
            // Clears any Glide request still loading into this recycled avatar before starting the
            // new one, so an earlier row's image cannot land here.
            Glide.with(activity).clear((CircleImageView) itemView.findViewById(R.id.image_avatar));
            ((CircleImageView) itemView.findViewById(R.id.image_avatar)).setBorderColor(AppUtilsKt.getColorCompat(activity, Gender.FEMALE == data.getGender() ? R.color.female_border : R.color.male_border));
            ((CircleImageView) itemView.findViewById(R.id.image_avatar)).setCircleBackgroundColor(AppUtilsKt.getColorCompat(activity, Gender.FEMALE == data.getGender() ? R.color.female_background : R.color.male_background));
            ((RequestBuilder) ((RequestBuilder) Glide.with(activity).load(data.getAvatarLink()).centerCrop()).diskCacheStrategy(DiskCacheStrategy.ALL)).into((CircleImageView) itemView.findViewById(R.id.image_avatar));
            ((CircleImageView) itemView.findViewById(R.id.image_avatar)).setOnClickListener(null);
            // Tapping a row opens a reply to that message's sender.
            itemView.setOnClickListener(view -> showSendMailDialog(activity, data, view));
        }

        
        public final class MessageViewHolder extends RecyclerView.ViewHolder {
            public MessageViewHolder(ViewGroup parent) {
                // attachToRoot is false because RecyclerView adds the row itself; the parent still
                // supplies the layout params.
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false));
            }
        }
    }
}
