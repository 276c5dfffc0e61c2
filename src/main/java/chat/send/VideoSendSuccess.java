package chat.send;

import hc.u_2;

import history.ChatHistory;

import java.util.Date;

import kr.pelvara.common.chatting.Message;

import sc.a_2;

final class VideoSendSuccess implements a_2<u_2> {
    private final Message message;
    private final a_2<u_2> onSuccess;

    VideoSendSuccess(Message message, a_2<u_2> onSuccess) {
        this.message = message;
        this.onSuccess = onSuccess;
    }

    @Override
    public u_2 b() {
        message.setWriting(false);
        message.setReject(false);
        message.setSent(new Date());

        onSuccess.b();

        ChatHistory.INSTANCE.save(message);
        return u_2.a;
    }
}
