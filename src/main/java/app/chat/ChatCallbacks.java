package app.chat;

import kotlin.jvm.functions.Function0;

import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.fcm.dto.ConnectFcmDto;

import kotlin.Unit;

/**
 * Callbacks the chat screen answers to. getChatList returns a no-argument function, not a list.
 */
public interface ChatCallbacks {
    void onMessage(Message message);

    void onConnect(ConnectFcmDto dto);

    void clearChat();

    Function0<Unit> getChatList();

    void showLoading();

    void hideLoading();

    void scrollToBottom();

    /**
     * Takes a boxed Long, so userId may be null.
     */
    boolean isMember(Long userId);

    void showToast(String str);

    void refresh();

    void openOptions(ChattingActivity.ChatState state);

    void finishChat();

    void onChatStarted();
}
