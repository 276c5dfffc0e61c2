/*
 * Shows SYSTEM messages as plain text: bind makes this root visible only for that type, and
 * bindSystemText puts the message content into the single text view.
 */
package app.chat.viewholder;

import android.view.View;
import android.widget.TextView;

import app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.chatting.Message;

public final class SystemMessageViewHolder
        extends MessageViewHolder {
    private final TextView systemTextView;

    public SystemMessageViewHolder(
            View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, R.id.layoutRootMessageSystem, notifyDataSetChanged);

        systemTextView = parentView.findViewById(R.id.textViewMessageSystem);
    }

    @Override
    public boolean acceptsType(Message.MessageType messageType) {
        return Message.MessageType.SYSTEM == messageType;
    }

    @Override
    public void bindContent(Message message) {
        bindSystemText(message);
    }

    public void bindSystemText(Message message) {
        // No time, read check or error icon is bound for this type.
        systemTextView.setText(message.getContent());
    }
}
