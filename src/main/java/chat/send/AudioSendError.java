package chat.send;

import hc.u_2;

import kr.pelvara.common.chatting.Message;

import sc.a_2;

final class AudioSendError implements a_2<u_2> {
    private final Message message;
    private final a_2<u_2> onError;

    AudioSendError(Message message, a_2<u_2> onError) {
        this.message = message;
        this.onError = onError;
    }

    @Override
    public u_2 b() {
        // A failed send never sets a sent time and is not saved to history.
        message.setWriting(false);
        message.setReject(true);

        onError.b();
        return u_2.a;
    }
}
