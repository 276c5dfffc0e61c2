/*
 * Sends chat messages of each kind to the chatting server and reports the outcome through the
 * small handler classes in this package. Every send method that takes a Message first runs
 * checkPartner; when that fails it sets writing false and reject true and calls onError at once,
 * without a request. Otherwise it builds a form or multipart request from the Message and the
 * shared ChatUser values, gets the API through getApi and hands the call to subscribeWithRetry
 * with a matching Success and Error handler. Those handlers set the message flags, run the
 * caller's callback and, on success, may save the message to ChatHistory.
 */
package chat.send;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import api.ApiService;

import app.chat.StringIds;
import app.util.CacheFiles;
import app.util.RxExtensionsKt;
import app.util.PhoneNumberKt;

import kotlin.text.StringsKt;

import model.ChatEntity;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import kotlin.Unit;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;

import java.io.File;
import java.util.Objects;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.http.ChatForm;
import kr.pelvara.common.chatting.http.FaceTalkForm;
import kr.pelvara.common.chatting.http.TypingForm;
import kr.pelvara.common.chatting.http.VoiceTalkForm;
import kr.pelvara.common.http.RetrofitManager;

import kotlin.jvm.functions.Function0;

import app.common.ChatUser;

public final class MessageSender {
    /**
     * Written by getApi on every call and returned from there; nothing else in this class reads
     * it, so it does not spare the lookup on later calls.
     */
    private static ApiService chattingServerApi;
    /**
     * Singleton; createImageUpload reaches getApi through it, and the $default bridges take it as
     * their receiver.
     */
    public static final MessageSender INSTANCE = new MessageSender();

    private MessageSender() {}

    /**
     * Fetches the chatting API from RetrofitManager on each call, so every request uses whatever
     * instance RetrofitManager holds at that moment; synchronized keeps the field write and the
     * return together across threads.
     */
    private static synchronized ApiService getApi() {
        chattingServerApi = RetrofitManager.instance.getChattingApi();

        return chattingServerApi;
    }

    // Shows a dialog and returns false while there is no chat partner token.
    public static boolean checkPartner(Context context) {
        String otherToken = ChatUser.getToken();
        // Null and empty tokens count as missing; a token made only of spaces passes the check.
        if (otherToken == null || otherToken.length() == 0) {
            // AlertDialog.show does not wait for the user, so false is returned while the dialog
            // is still open; the confirm button has no listener and only dismisses it.
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(StringIds.no_partner_title))
                    .setMessage(context.getString(StringIds.no_partner_message))
                    .setPositiveButton(context.getString(StringIds.confirm), null)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * The request uses the current ChatUser values. When the response arrives, TextSendSuccess
     * or TextSendError updates the message's flags and calls the matching callback.
     */
    public static void sendText(
            Context context,
            Message message,
            String to,
            String sender,
            Function0<Unit> onSuccess,
            Function0<Unit> onError
    ) {
        // Without a partner no request is made: the message gets the same flags TextSendError
        // would set, and onError runs synchronously on the caller's thread. The other send methods
        // repeat this exit.
        if (!checkPartner(context)) {
            message.setWriting(false);
            message.setReject(true);

            onError.invoke();
            return;
        }

        // to and sender go through defaultIfNull with the partner's token and client type. The
        // room id is sent only when to is null or blank; TextSendSuccess uses the same
        // test to decide on history, so change both together. A null content throws before any
        // request.
        ChatForm form = new ChatForm(
                PhoneNumberKt.defaultIfNull(to, ChatUser.getToken()),
                Objects.requireNonNull(message.getContent()),
                PhoneNumberKt.defaultIfNull(sender, ChatUser.getClientType()),
                to == null || StringsKt.isBlank(to) ? ChatUser.getRoomId() : null
        );

        // TextSendSuccess gets the raw to argument, not the defaulted value. With to = null, the
        // form carries the partner token and the room id, and the success handler saves to
        // history. With a non-blank to, the room id is null and nothing is saved.
        RxExtensionsKt.subscribeWithRetry(
                getApi().sendChatMessage(form),
                context,
                new TextSendSuccess(message, onSuccess, to),
                new TextSendError(message, onError)
        );
    }

    // Default-argument bridge: bit 4 clears "to", bit 8 clears "sender".
    public static void sendText$default(MessageSender sender, Context context, Message message, String to,
            String senderType, Function0<Unit> onSuccess, Function0<Unit> onError, int mask, Object unused) {
        sender.sendText(context, message, (mask & 4) != 0 ? null : to, (mask & 8) != 0 ? null : senderType,
                onSuccess, onError);
    }

    public static void sendTyping(Context context, String message) {
        // getUserId() is unboxed with longValue(), so a null user id throws here while a
        // token is present.
        if (ChatUser.getToken() != null) {
            // No Message or callbacks are involved here: a failed typing notice changes no flags
            // and calls nothing in this class.
            RxExtensionsKt.subscribeWithRetry$default(
                    getApi().sendTyping(
                            new TypingForm(
                                    ChatUser.getToken(),
                                    ChatUser.getClientType(),
                                    ChatUser.getRoomId(),
                                    ChatUser.getUserId().longValue(),
                                    message
                            )
                    ),
                    context, null, null, 6, null);
        }
    }

    public static void sendImage(Context context, Message message, boolean isTimeout, Function0<Unit> onSuccess, Function0<Unit> onError) {
        if (!checkPartner(context)) {
            message.setWriting(false);
            message.setReject(true);

            onError.invoke();
            return;
        }

        // A message without media throws NullPointerException here, after the partner check has
        // passed, so neither callback runs and the flags stay as the caller left them.
        ChatEntity entity = Objects.requireNonNull(message.getMedia());
        // compose applies its function at once, so createImageUpload, including the resize and the
        // building of the API call, runs on the calling thread before subscribeWithRetry
        // subscribes.
        Completable upload = Completable.complete().compose(upstream -> createImageUpload(entity, isTimeout, message, upstream));
        RxExtensionsKt.subscribeWithRetry(
                upload,
                context,
                new ImageSendSuccess(message, onSuccess),
                new ImageSendError(message, onError)
        );
    }

    // Default-argument bridge: bit 4 leaves isTimeout false.
    public static void sendImage$default(MessageSender sender, Context context, Message message, boolean isTimeout,
            Function0<Unit> onSuccess, Function0<Unit> onError, int mask, Object unused) {
        sender.sendImage(context, message, (mask & 4) != 0 ? false : isTimeout, onSuccess, onError);
    }

    private static CompletableSource createImageUpload(ChatEntity entity, boolean isTimeout, Message message, Completable upstream) {
        // GIF files are uploaded as they are; any other image is resized first, before its file,
        // width and height are read below.
        if (!entity.isGif()) {
            entity.resizeImage();
        }
        // This single body serves whichever branch runs; the part's file name comes from
        // CacheFiles.randomGenerateFileName, not from the file itself.
        RequestBody image = RequestBody.create(entity.getFile(), MediaType.get("multipart/form-data"));
        // The timeout variant sends the same fields plus message.getTimeout() to a separate
        // endpoint; otherwise the plain image endpoint is used.
        if (isTimeout) {
            return INSTANCE.getApi().sendImageTimeoutMessage(
                    RequestBody.create(ChatUser.getToken(), MediaType.get("text/plain")),
                    MultipartBody.Part.createFormData(
                            "image",
                            CacheFiles.randomGenerateFileName(entity.getFile()),
                            image
                    ),
                    message.getTimeout(),
                    entity.getWidth(),
                    entity.getHeight(),
                    RequestBody.create(ChatUser.getClientType(), MediaType.get("text/plain")),
                    ChatUser.getRoomId()
            );
        }
        return INSTANCE.getApi().sendImageMessage(
                RequestBody.create(ChatUser.getToken(), MediaType.get("text/plain")),
                MultipartBody.Part.createFormData(
                        "image",
                        CacheFiles.randomGenerateFileName(entity.getFile()),
                        image
                ),
                entity.getWidth(),
                entity.getHeight(),
                RequestBody.create(ChatUser.getClientType(), MediaType.get("text/plain")),
                ChatUser.getRoomId()
        );
    }

    public static void sendVideo(Context context, Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
        if (!checkPartner(context)) {
            message.setWriting(false);
            message.setReject(true);

            onError.invoke();
            return;
        }

        // Media is required as in sendImage, but nothing is resized; both the video and its
        // thumbnail file are sent, as the parts video and thumbImage.
        ChatEntity entity = Objects.requireNonNull(message.getMedia());
        RequestBody video = RequestBody.create(entity.getFile(), MediaType.get("multipart/form-data"));
        RequestBody thumb = RequestBody.create(entity.getThumbFile(), MediaType.get("multipart/form-data"));
        RxExtensionsKt.subscribeWithRetry(
                getApi().sendVideoMessage(
                        RequestBody.create(ChatUser.getToken(), MediaType.get("text/plain")),
                        MultipartBody.Part.createFormData("video", CacheFiles.randomGenerateFileName(entity.getFile()), video),
                        MultipartBody.Part.createFormData("thumbImage", CacheFiles.randomGenerateFileName(entity.getThumbFile()), thumb),
                        entity.getWidth(),
                        entity.getHeight(),
                        RequestBody.create(ChatUser.getClientType(), MediaType.get("text/plain")),
                        ChatUser.getRoomId()
                ),
                context,
                new VideoSendSuccess(message, onSuccess),
                new VideoSendError(message, onError)
        );
    }

    /**
     * A voice talk is a form built from getRoomName(), which must be non-null, not a file
     * upload.
     */
    public static void sendVoice(Context context, Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
        if (!checkPartner(context)) {
            message.setWriting(false);
            message.setReject(true);

            onError.invoke();
            return;
        }

        // A null room name throws here before any request, so neither callback runs and the
        // message flags are not changed.
        VoiceTalkForm form = new VoiceTalkForm(
                ChatUser.getToken(),
                Objects.requireNonNull(message.getRoomName()),
                ChatUser.getClientType(),
                ChatUser.getRoomId()
        );

        // On success the message is always saved to history, unlike the text path.
        RxExtensionsKt.subscribeWithRetry(
                getApi().sendVoiceTalk(form),
                context,
                new VoiceSendSuccess(message, onSuccess),
                new VoiceSendError(message, onError)
        );
    }

    public static void sendFaceTalk(Context context, Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
        if (!checkPartner(context)) {
            message.setWriting(false);
            message.setReject(true);

            onError.invoke();
            return;
        }

        // Same fields as the voice talk form, sent to the face talk endpoint and reported through
        // the FaceTalk handlers.
        FaceTalkForm form = new FaceTalkForm(
                ChatUser.getToken(),
                Objects.requireNonNull(message.getRoomName()),
                ChatUser.getClientType(),
                ChatUser.getRoomId()
        );

        RxExtensionsKt.subscribeWithRetry(
                getApi().sendFaceTalk(form),
                context,
                new FaceTalkSendSuccess(message, onSuccess),
                new FaceTalkSendError(message, onError)
        );
    }

    public static void sendAudio(Context context, Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
        if (!checkPartner(context)) {
            message.setWriting(false);
            message.setReject(true);

            onError.invoke();
            return;
        }

        ChatEntity entity = Objects.requireNonNull(message.getMedia());
        // The file is read once, so the body and the random part name refer to the same File.
        File file = entity.getFile();
        RequestBody audio = RequestBody.create(file, MediaType.get("multipart/form-data"));
        RxExtensionsKt.subscribeWithRetry(
                getApi().sendAudioMessage(
                        RequestBody.create(ChatUser.getToken(), MediaType.get("text/plain")),
                        MultipartBody.Part.createFormData("audio", CacheFiles.randomGenerateFileName(file), audio),
                        RequestBody.create(ChatUser.getClientType(), MediaType.get("text/plain")),
                        ChatUser.getRoomId()
                ),
                context,
                new AudioSendSuccess(message, onSuccess),
                new AudioSendError(message, onError)
        );
    }

    public static void leaveRoom(Context context) {
        // Unlike the send methods, no partner check runs and no callbacks are passed; the user id
        // is passed boxed, without the longValue unboxing that sendTyping does.
        RxExtensionsKt.subscribeWithRetry$default(
                getApi().leaveRoom(ChatUser.getUserId(), ChatUser.getRoomId()),
                context, null, null, 6, null);
    }
}
