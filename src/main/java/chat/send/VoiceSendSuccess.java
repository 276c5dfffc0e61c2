/*
 * Success handler for a voice talk send: it clears writing and reject, stamps sent with the time
 * this handler runs, runs onSuccess and only then saves the message to ChatHistory.
 */
package chat.send;

import kotlin.Unit;

import history.ChatHistory;

import java.util.Date;

import kr.pelvara.common.chatting.Message;

import kotlin.jvm.functions.Function0;

final class VoiceSendSuccess implements Function0<Unit> {
    private final Message message;
    private final Function0<Unit> onSuccess;

    VoiceSendSuccess(Message message, Function0<Unit> onSuccess) {
        this.message = message;
        this.onSuccess = onSuccess;
    }

    @Override
    public Unit invoke() {
        message.setWriting(false);
        message.setReject(false);
        message.setSent(new Date());

        onSuccess.invoke();

        ChatHistory.INSTANCE.save(message);
        return Unit.INSTANCE;
    }
}
