/*
 * Error handler for an image upload: it sets writing false and reject true on the message and then
 * calls onError, so the callback reads the already updated flags.
 */
package chat.send;

import kotlin.Unit;

import kr.pelvara.common.chatting.Message;

import kotlin.jvm.functions.Function0;

final class ImageSendError implements Function0<Unit> {
    private final Message message;
    private final Function0<Unit> onError;

    ImageSendError(Message message, Function0<Unit> onError) {
        this.message = message;
        this.onError = onError;
    }

    @Override
    public Unit invoke() {
        message.setWriting(false);
        message.setReject(true);

        onError.invoke();
        return Unit.INSTANCE;
    }
}
