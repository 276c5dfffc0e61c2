package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.ApiService;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.chatting.http.ChatForm;
import kr.pelvara.common.chatting.http.ConnectForm;
import kr.pelvara.common.friend.OtherUserDto;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.payment.PurchaseRequest;
import retrofit2.HttpException;

/** The backend's rules that the app's jobs rest on, through the app's own ApiService (the app's user key). */
public class BackendRulesTest extends AppTestBase {
    private ApiService api;

    @Before
    public void useAppApi() {
        api = RetrofitManager.INSTANCE.getChattingApi();
    }

    private static int status(Runnable call) {
        try {
            call.run();
            return 200;
        } catch (HttpException e) {
            return e.code();
        }
    }

    private static PurchaseRequest purchase(String token, String product, int state) {
        return new PurchaseRequest("order-" + token, "kr.pelvara.common", product, 0L, token, state, null, false,
                false, "{}", "sig", List.of(product));
    }

    private static Partner partner() throws Exception {
        Partner partner = new Partner(UUID.randomUUID().toString());
        partner.call("GET", "user/me", null);
        return partner;
    }

    @Test
    public void newUserSearchQuotaAndPurchase() {
        assertEquals(0, api.getMyInfo().blockingFirst().getPoint());
        assertFalse(api.getMyInfo().blockingFirst().getPremium());
        for (int i = 0; i < BackendServer.SEARCH_MAX_COUNT; i++) api.searchUsers("user").blockingFirst();
        assertEquals(0, api.getSearchProperty().blockingFirst().getRemainCount());
        assertEquals(400, status(() -> api.searchUsers("user").blockingFirst()));

        String token = UUID.randomUUID().toString();
        assertEquals(400, status(() -> api.verifyPurchase(purchase(token, "point_100", 2)).blockingAwait()));
        api.verifyPurchase(purchase(token, "point_100", 1)).blockingAwait();
        assertEquals(400, status(() -> api.verifyPurchase(purchase(token, "point_100", 1)).blockingAwait()));
        assertEquals(100, api.getMyInfo().blockingFirst().getPoint());

        api.searchUsers("user").blockingFirst();
        assertEquals(100 - BackendServer.SEARCH_POINT, api.getMyInfo().blockingFirst().getPoint());
        assertFalse(api.getMyInfo().blockingFirst().getPremium());
    }

    @Test
    public void matchingPairsTwoUsersAndRelaysOnlyBetweenThem() throws Exception {
        Partner partner = partner(), stranger = partner();
        api.connect(new ConnectForm("MALE", "FEMALE")).blockingAwait();
        assertTrue(backend.takePushes().isEmpty());
        partner.call("POST", "chat/connect", "{\"gender\":\"FEMALE\",\"preferGender\":\"MALE\"}");
        List<BackendServer.Push> pushes = backend.takePushes();
        assertEquals(2, pushes.size());
        for (BackendServer.Push push : pushes) {
            assertEquals("CONNECT", push.data.get("type"));
            assertEquals(push.token.equals(MY_TOKEN) ? partner.token : MY_TOKEN, push.data.get("fromToken"));
        }

        api.sendChatMessage(new ChatForm(partner.token, "hi", "android", null)).blockingAwait();
        Map<String, String> message = backend.takePushes().get(0).data;
        assertEquals("MESSAGE", message.get("type"));
        assertEquals("hi", message.get("content"));
        assertEquals(400, status(() -> api.sendChatMessage(new ChatForm(stranger.token, "hi", "android", null)).blockingAwait()));

        partner.call("POST", "chat/disconnect", "{}");
        assertEquals("DISCONNECT", backend.takePushes().get(0).data.get("type"));
        assertEquals(400, status(() -> api.sendChatMessage(new ChatForm(partner.token, "hi", "android", null)).blockingAwait()));
    }

    @Test
    public void roomLimitHoldsForNonPremiumUsers() throws Exception {
        api.getMyInfo().blockingFirst();
        for (int i = 0; i <= BackendServer.ROOM_LIMIT; i++) partner();
        List<OtherUserDto> found = api.searchUsers("user").blockingFirst();
        List<OtherUserDto> others = found.subList(found.size() - BackendServer.ROOM_LIMIT - 1, found.size());
        List<Long> rooms = new ArrayList<>();
        for (int i = 0; i < BackendServer.ROOM_LIMIT; i++) rooms.add(api.joinRoom(others.get(i).getRanchatUserId()).blockingFirst());
        long fourth = others.get(BackendServer.ROOM_LIMIT).getRanchatUserId();
        assertEquals(BackendServer.ROOM_LIMIT, api.getRoomCount().blockingFirst().getRoomCount());
        assertEquals(400, status(() -> api.joinRoom(fourth).blockingFirst()));
        assertEquals(rooms.get(0), api.joinRoom(others.get(0).getRanchatUserId()).blockingFirst());

        api.leave(rooms.get(0)).blockingAwait();
        assertNotEquals(rooms.get(0), api.joinRoom(fourth).blockingFirst());
    }
}
