package chat.send;

import bd.g_2;

import hc.u_2;

import history.ChatHistory;

import java.util.Date;

import kr.pelvara.common.chatting.Message;

import sc.a_2;

final class TextSendSuccess implements a_2<u_2> {
    private final Message message;
    private final a_2<u_2> onSuccess;
    private final String to;

    TextSendSuccess(Message message, a_2<u_2> onSuccess, String to) {
        this.message = message;
        this.onSuccess = onSuccess;
        this.to = to;
    }

    /**
     * Flags and the sent time are set before onSuccess runs. The history save comes after the
     * callback, so if the callback throws, nothing is saved.
     */
    @Override
    public u_2 b() {
        message.setWriting(false);
        message.setReject(false);
        message.setSent(new Date());

        onSuccess.b();

        // Only messages sent to the current partner are stored in the history.
        if (to == null || g_2.p(to)) {
            ChatHistory.INSTANCE.save(message);
        }
        return u_2.a;
    }
}
