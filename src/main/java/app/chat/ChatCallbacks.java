/*
 * Declares the callbacks a chat screen implements: delivering messages and connection data,
 * showing or hiding typing and loading indicators, scrolling, clearing input, opening options,
 * marking messages read and checking membership by user id.
 */
package app.chat;

import kotlin.jvm.functions.Function0;

import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.fcm.dto.ConnectFcmDto;

import kotlin.Unit;

/**
 * Callbacks the chat screen answers to.
 */
public interface ChatCallbacks {
    void onMessage(Message message);

    void onConnect(ConnectFcmDto dto);

    void hideTyping();

    Function0<Unit> getNotifyDataSetChanged();

    void clearInput();

    void hideLoading();

    void scrollToBottom();

    boolean isMember(Long userId);

    void showTyping(String str);

    void refresh();

    void openOptions(ChattingActivity.ChatState state);

    void markMessagesRead();

    void onChatStarted();
}
