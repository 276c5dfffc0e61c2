/*
 * Declares the chat server's endpoints for Retrofit, which builds the implementation from the
 * annotations. Each method's annotation gives the HTTP verb and a path relative to the base URL.
 * Its parameters become query values, path segments, a serialised body or multipart form fields.
 * Methods returning Observable hand the parsed response body to the subscriber, while Completable
 * ones only report success or failure. No request is sent until the returned source is subscribed.
 */
package api;

import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import kr.pelvara.common.InfoDto;
import kr.pelvara.common.PointProperty;
import kr.pelvara.common.avatar.AvatarDto;
import kr.pelvara.common.chatting.http.ChatForm;
import kr.pelvara.common.chatting.http.ConnectForm;
import kr.pelvara.common.chatting.http.DisconnectForm;
import kr.pelvara.common.chatting.http.FaceTalkForm;
import kr.pelvara.common.chatting.http.PointTransferForm;
import kr.pelvara.common.chatting.http.TypingForm;
import kr.pelvara.common.chatting.http.VoiceTalkForm;
import kr.pelvara.common.country.CountryDto;
import kr.pelvara.common.friend.MessageForm;
import kr.pelvara.common.friend.OtherUserDto;
import kr.pelvara.common.friend.SearchPropertyDto;
import kr.pelvara.common.matching.MatchingHistoryDto;
import kr.pelvara.common.message.MessageBulkForm;
import kr.pelvara.common.message.MessageDto;
import kr.pelvara.common.payment.PurchaseRequest;
import kr.pelvara.common.payment.SkuItemDto;
import kr.pelvara.common.payment.SubscribeDto;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.room.RoomCountDto;
import kr.pelvara.common.room.RoomDto;
import kr.pelvara.common.safety.AttestKeyDto;
import kr.pelvara.common.safety.AttestVerifyRequest;
import kr.pelvara.common.setting.FaqDto;
import kr.pelvara.common.setting.premium.SubscribeBenefitDto;
import kr.pelvara.common.twilio.TwilioAccessTokenDto;
import kr.pelvara.common.twilio.TwilioRoomDto;
import kr.pelvara.common.twilio.TwilioRoomType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The chatting server's HTTP API. Every request carries the headers set by RetrofitManager.
 */
public interface ApiService {

    // user

    @GET("user/me")
    Observable<RanchatUserDto> getMyInfo();

    @GET("user/country")
    Observable<CountryDto> getCountry();

    /**
     * The token travels in the query string, not the body; Retrofit URL-encodes it and leaves the
     * parameter out when it is null.
     */
    @POST("user/token")
    Completable registerToken(@Query("token") String token);

    /**
     * The boolean is written as true or false in the query string; the next two endpoints take the
     * same use flag on their own paths.
     */
    @POST("user/alarm")
    Completable updateUseAlarm(@Query("use") boolean use);

    @POST("user/search")
    Completable updateUseSearch(@Query("use") boolean use);

    @POST("user/allow-room-accept")
    Completable updateUseAllowRoomAccept(@Query("use") boolean use);

    /**
     * Same path as getMyInfo; only the DELETE verb tells the server to remove the account instead
     * of returning it.
     */
    @DELETE("user/me")
    Completable deleteAccount();

    @GET("avatars")
    Observable<List<AvatarDto>> getAvatars();

    @POST("user/avatar")
    Completable selectAvatar(@Query("avatarId") long avatarId);

    @GET("languages")
    Observable<List<String>> getLanguages();

    @GET("info")
    Observable<InfoDto> info();

    @GET("point/property")
    Observable<PointProperty> getPointProperty();

    @POST("point/transfer")
    Completable transferPoint(@Body PointTransferForm form);

    @GET("faq")
    Observable<List<FaqDto>> getFaqList();

    @POST("feedback")
    Completable sendFeedback(@Query("content") String content);

    /**
     * The parameters are boxed, so any of them may be null; Retrofit then drops that query
     * parameter instead of sending an empty value.
     */
    @POST("report")
    Completable report(@Query("targetId") Long targetId, @Query("reason") String reason, @Query("detail") String detail);

    // device attestation

    @GET("attest/key")
    Observable<AttestKeyDto> getAttestKey();

    /**
     * Only success or failure comes back, because a Completable ignores the response body; the
     * outcome of the check shows in the HTTP status alone.
     */
    @POST("attest/verify")
    Completable verifyAttestation(@Body AttestVerifyRequest request);

    // stranger chat

    @POST("chat/connect")
    Completable connect(@Body ConnectForm form);

    @POST("chat/disconnect")
    Completable disconnect(@Body DisconnectForm form);

    @POST("chat/message")
    Completable sendChatMessage(@Body ChatForm form);

    @POST("chat/typing")
    Completable sendTyping(@Body TypingForm form);

    @POST("chat/voice-talk")
    Completable sendVoiceTalk(@Body VoiceTalkForm form);

    @POST("chat/face-talk")
    Completable sendFaceTalk(@Body FaceTalkForm form);

    @Multipart
    @POST("chat/image")
    Completable sendImageMessage(@Part("token") RequestBody token, @Part MultipartBody.Part image,
                                 @Part("width") Integer width, @Part("height") Integer height,
                                 @Part("clientType") RequestBody clientType, @Part("roomId") Long roomId);

    /**
     * Same fields as sendImageMessage with one more, timeout, placed between image and width in
     * the argument order.
     */
    @Multipart
    @POST("chat/image-timeout")
    Completable sendImageTimeoutMessage(@Part("token") RequestBody token, @Part MultipartBody.Part image,
                                        @Part("timeout") Long timeout, @Part("width") Integer width,
                                        @Part("height") Integer height, @Part("clientType") RequestBody clientType,
                                        @Part("roomId") Long roomId);

    /**
     * Two file parts, video and thumbImage, travel together, so each MultipartBody.Part must be
     * built with a different field name for the server to tell them apart.
     */
    @Multipart
    @POST("chat/video")
    Completable sendVideoMessage(@Part("token") RequestBody token, @Part MultipartBody.Part video,
                                 @Part MultipartBody.Part thumbImage, @Part("width") Integer width,
                                 @Part("height") Integer height, @Part("clientType") RequestBody clientType,
                                 @Part("roomId") Long roomId);

    /**
     * No size fields here, only the audio file with token, clientType and roomId.
     */
    @Multipart
    @POST("chat/audio")
    Completable sendAudioMessage(@Part("token") RequestBody token, @Part MultipartBody.Part audio,
                                 @Part("clientType") RequestBody clientType, @Part("roomId") Long roomId);

    /**
     * Unlike leave further down, which puts roomId in the path, this endpoint takes both ids as
     * query values.
     */
    @POST("chat/leave")
    Completable leaveRoom(@Query("userId") Long userId, @Query("roomId") Long roomId);

    // rooms

    /** Opens (or finds) the room with the other user and answers its id. */
    @POST("rooms/join")
    Observable<Long> joinRoom(@Query("otherUserId") long otherUserId);

    @GET("rooms/count")
    Observable<RoomCountDto> getRoomCount();

    /** The rooms this user is in, each with its partner. */
    @GET("rooms")
    Observable<List<RoomDto>> getRooms();

    /**
     * {roomId} in the path is replaced by the argument; as a primitive long it can never be
     * missing.
     */
    @POST("rooms/{roomId}/allow")
    Completable allow(@Path("roomId") long roomId);

    @POST("rooms/{roomId}/leave")
    Completable leave(@Path("roomId") long roomId);

    // calls

    @POST("twilio/rooms")
    Observable<TwilioRoomDto> createRoom(@Query("type") TwilioRoomType type);

    /**
     * roomName goes in the query string, URL-encoded, so names with spaces or symbols arrive
     * intact.
     */
    @GET("twilio/token")
    Observable<TwilioAccessTokenDto> getAccessToken(@Query("roomName") String roomName);

    // payment

    @GET("payment/sku")
    Observable<List<SkuItemDto>> getSkuItems();

    @GET("payment/subscribe/benefit")
    Observable<SubscribeBenefitDto> getSubscribeBenefit();

    @GET("payment/subscribe/product")
    Observable<SubscribeDto> subscribeProductId();

    /**
     * The map is serialised whole by the converter, so the keys chosen by the caller become the
     * field names the server receives.
     */
    @POST("payment/log")
    Completable sendPaymentLog(@Body Map<String, String> log);

    @POST("payment/verify")
    Completable verifyPurchase(@Body PurchaseRequest request);

    // people

    @GET("users/blocked")
    Observable<List<OtherUserDto>> getBlockedUsers();

    @POST("users/{userId}/block")
    Completable blockUser(@Path("userId") long userId);

    @POST("users/{userId}/unblock")
    Completable unblockUser(@Path("userId") long userId);

    /**
     * A null nickname leaves the parameter out of the query.
     */
    @GET("users/search")
    Observable<List<OtherUserDto>> searchUsers(@Query("nickname") String nickname);

    @GET("users/search/property")
    Observable<SearchPropertyDto> getSearchProperty();

    @GET("matching/history")
    Observable<List<MatchingHistoryDto>> getMatchingHistories();

    // mail

    @GET("mail")
    Observable<List<MessageDto>> getMessages();

    /** Answers the messages that remain. */
    @DELETE("mail/{messageId}")
    Observable<List<MessageDto>> deleteMessage(@Path("messageId") long messageId);

    @POST("mail")
    Completable sendMessage(@Body MessageForm form);

    /** Answers the nicknames of the users the message went to. */
    @POST("mail/bulk")
    Observable<List<String>> sendBulkMessage(@Body MessageBulkForm form);
}
