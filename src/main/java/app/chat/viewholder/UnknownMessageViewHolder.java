/*
 * Renders UNKNOWN-type messages as a row showing only the time, and turns the whole row into a
 * link to this app's page in a store app.
 */
package app.chat.viewholder;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.R;

import java.text.SimpleDateFormat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.chatting.Message;

public final class UnknownMessageViewHolder
        extends MessageViewHolder {
    private final TextView sentAtView;
    private final View itemView;

    public UnknownMessageViewHolder(View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, R.id.layoutRootMessageUnknown, notifyDataSetChanged);
        // The base class's root layout doubles as the click target for the row.
        this.itemView = getLayout();
        this.sentAtView = parentView.findViewById(R.id.textViewUnknownReceivedAt);
    }

    @Override
    public boolean acceptsType(Message.MessageType messageType) {
        return Message.MessageType.UNKNOWN == messageType;
    }

    @Override
    public void bindContent(Message message) {
        // This uses the same "a hh:mm" pattern as the base helper, applied to the message passed
        // in.
        SimpleDateFormat sdf = new SimpleDateFormat("a hh:mm");

        sentAtView.setText(sdf.format(message.getCreatedAt()));
        // Unsupported message types lead to the store page to update the app
        this.itemView.setOnClickListener(
                view -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(
                            Uri.parse("market://details?id=" + this.itemView.getContext().getPackageName()));
                    try {
                        this.itemView.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No store app on the device: the tap does nothing.
                    }
                });
    }
}
