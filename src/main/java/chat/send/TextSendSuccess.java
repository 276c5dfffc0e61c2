/*
 * Success handler for a text send: it clears writing and reject, stamps sent with the handler's
 * current time and runs onSuccess before it decides whether to save the message.
 */
package chat.send;

import kotlin.text.StringsKt;

import kotlin.Unit;

import history.ChatHistory;

import java.util.Date;

import kr.pelvara.common.chatting.Message;

import kotlin.jvm.functions.Function0;

final class TextSendSuccess implements Function0<Unit> {
    private final Message message;
    private final Function0<Unit> onSuccess;
    /**
     * Holds the to argument as sendText received it, before defaultIfNull; sendText uses the same
     * null-or-blank test to choose whether the room id is sent.
     */
    private final String to;

    TextSendSuccess(Message message, Function0<Unit> onSuccess, String to) {
        this.message = message;
        this.onSuccess = onSuccess;
        this.to = to;
    }

    @Override
    public Unit invoke() {
        message.setWriting(false);
        message.setReject(false);
        message.setSent(new Date());

        onSuccess.invoke();

        // Only messages sent to the current partner are stored in the history.
        if (to == null || StringsKt.isBlank(to)) {
            ChatHistory.INSTANCE.save(message);
        }
        return Unit.INSTANCE;
    }
}
