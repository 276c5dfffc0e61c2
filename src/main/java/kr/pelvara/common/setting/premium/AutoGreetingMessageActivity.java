/*
 * Shows the saved greeting messages in a list and lets the user add, delete and switch the
 * greeting feature on or off. The list comes from GreetingRepository and is shown through
 * MessageAdapter. Tapping a message's text asks for confirmation before deleting it, and the
 * floating button opens AddGreetingDialog. After a delete or an add, refreshList swaps in a new
 * adapter built from the repository's current contents; the existing adapter is never updated in
 * place. The switch state is read from and written to Prefs under the key "auto.greeting.message".
 */
package kr.pelvara.common.setting.premium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.chat.IdRes;
import app.chat.LayoutRes;
import app.chat.StringIds;
import app.chat.ThemeActivity;
import app.core.AppContext;
import app.data.GreetingRepository;
import app.dialog.AddGreetingDialog;
import app.model.GreetingMessage;
import app.ui.SpacingItemDecoration;
import app.util.DpUtils;
import app.util.Prefs;

import java.util.List;

import kotlin.Unit;

/**
 * 인사말 설정
 */
public final class AutoGreetingMessageActivity extends ThemeActivity {

    /**
     * Binds a fixed list of messages that it never changes; a change in the repository shows up
     * only when a new adapter replaces this one.
     */
    public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

        private final List<GreetingMessage> items;

        @SuppressWarnings("unchecked")
        public MessageAdapter(List<? extends GreetingMessage> items) {
            // The cast lets the adapter accept a list of any GreetingMessage subtype; the list is
            // only read, through get and size.
            this.items = (List<GreetingMessage>) items;
        }

        public final class MessageViewHolder extends RecyclerView.ViewHolder {

            public MessageViewHolder(ViewGroup parent) {
                // Inflates with attachToRoot false, because RecyclerView attaches the item view
                // itself.
                super(LayoutInflater.from(parent.getContext()).inflate(
                        LayoutRes.item_auto_greeting_message, parent, false));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageViewHolder(parent);
        }

        /**
         * Confirming deletes the message by its id and then rebuilds the list; the cancel button
         * has a null listener, so it only closes the dialog.
         */
        private void showDeleteConfirm(GreetingMessage data, View view) {
            new AlertDialog.Builder(AutoGreetingMessageActivity.this)
                    .setTitle(AppContext.getString(StringIds.jung_auto_greeting_message_title))
                    .setMessage(AppContext.getString(StringIds.jung_auto_greeting_delete_confirm_message))
                    .setPositiveButton(AppContext.getString(StringIds.jung_delete), (dialogInterface, which) -> {
                        // getId returns a Number, which is turned into a long for the repository
                        // call.
                        Number id = data.getId();
                        GreetingRepository.instance.deleteGreeting(id.longValue());
                        // Needed because the current adapter still holds the old list; without it
                        // the deleted row would stay on screen.
                        refreshList(AutoGreetingMessageActivity.this);
                    })
                    .setNegativeButton(AppContext.getString(StringIds.jung_cancel), null)
                    .show();
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            GreetingMessage data = items.get(position);
            View itemView = holder.itemView;
            TextView messageText = itemView.findViewById(IdRes.siamt_auto_greeting_message_text);
            messageText.setText(data.getMessage());

            // The listener is set again on every bind because holders are recycled, so a reused
            // holder always targets the item now at its position.
            messageText.setOnClickListener(view -> showDeleteConfirm(data, view));
        }
    }

    /**
     * Static entry point for the delete and add callbacks, which rebuild the adapter through
     * bindAdapter.
     */
    public static final void refreshList(AutoGreetingMessageActivity activity) {
        activity.bindAdapter();
    }

    private static final void showAddDialog(AutoGreetingMessageActivity activity, View view) {
        AddGreetingDialog dialog = new AddGreetingDialog();
        // When the dialog calls back, the list is rebuilt and the switch is turned on; if it was
        // off, setChecked fires the listener set in onCreate, which saves true.
        dialog.setCallback(() -> {
            refreshList(activity);
            ((Switch) activity.findViewById(IdRes.siamt_auto_greeting_enabled)).setChecked(true);
            // The callback is a Kotlin function type, so it has to return Unit.
            return Unit.INSTANCE;
        });
        // The dialog is added as a tagged fragment with no container view.
        activity.getSupportFragmentManager().beginTransaction().add(dialog, "AddAutoGreetingDialog").commit();
    }

    private static final void saveAutoGreetingEnabled(CompoundButton button, boolean enabled) {
        // Uses the same key that onCreate reads, so the value saved here is the one restored next
        // time.
        Prefs.putBoolean("auto.greeting.message", enabled);
    }

    /**
     * Builds a new adapter from the repository's current list; the layout manager and spacing set
     * in onCreate stay on the view.
     */
    private final void bindAdapter() {
        RecyclerView recyclerView = findViewById(IdRes.siamt_auto_greeting_recycler_view);
        recyclerView.setAdapter(new MessageAdapter(GreetingRepository.instance.getGreetings()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_auto_greeting_message);
        setTitle(StringIds.jung_auto_greeting_message_title);

        RecyclerView recyclerView = findViewById(IdRes.siamt_auto_greeting_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Adds spacing of 3dp, converted to pixels for this screen's density, between items.
        recyclerView.addItemDecoration(new SpacingItemDecoration(DpUtils.dpToPx(3), 0));
        recyclerView.setAdapter(new MessageAdapter(GreetingRepository.instance.getGreetings()));

        AutoGreetingMessageActivity activity = this;
        ((FloatingActionButton) findViewById(IdRes.siamt_auto_greeting_floating_action_button))
                .setOnClickListener(view -> showAddDialog(activity, view));

        Switch enabledSwitch = findViewById(IdRes.siamt_auto_greeting_enabled);
        // The listener is registered before the saved value is applied, so if that value is true,
        // restoring it calls the listener and writes the same value back.
        enabledSwitch.setOnCheckedChangeListener((button, enabled) -> saveAutoGreetingEnabled(button, enabled));
        enabledSwitch.setChecked(Prefs.getBoolean("auto.greeting.message", false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the action bar's up arrow, which closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
