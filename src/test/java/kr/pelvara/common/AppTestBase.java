package kr.pelvara.common;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.util.Prefs;
import bus.EventBus;
import io.reactivex.rxjava3.subjects.PublishSubject;
import backend.BackendServer;
import kr.pelvara.common.fcm.RanchatFcmListenerService;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Starts the backend stand-in once, points the app at it, and helps tests drive pushes and a partner. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendServer backend;
    protected static final String MY_TOKEN = "token-me";

    @Before
    public void startBackend() throws IOException {
        if (backend == null) {
            backend = BackendServer.start();
            System.setProperty("ranchat.base.url", backend.url());
        }
        Prefs.putString("fcm.token", MY_TOKEN);
        backend.takePushes();
    }

    /** Drops the screens that earlier tests left open from the event bus and AppCompat's list, so a theme switch reaches only this test's. */
    @Before
    public void dropEarlierScreens() throws ReflectiveOperationException {
        Field subject = EventBus.class.getDeclaredField("subject"), delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        subject.setAccessible(true);
        subject.set(EventBus.getInstance(), PublishSubject.create().toSerialized());
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    /** Runs the main looper until the app's background calls have answered, or the time is up. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** Waits (running the main looper) until the condition holds. */
    protected static void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(20);
        }
    }

    /** Hands every push recorded for the token to the app's FCM service, as Firebase would. */
    protected static List<Map<String, String>> deliverPushes(String token) {
        List<Map<String, String>> delivered = new ArrayList<>();
        RanchatFcmListenerService service = Robolectric.buildService(RanchatFcmListenerService.class).create().get();
        for (BackendServer.Push push : backend.takePushes()) {
            if (!push.token.equals(token)) continue;
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> e : push.data.entrySet()) bundle.putString(e.getKey(), e.getValue());
            service.onMessageReceived(new RemoteMessage(bundle));
            delivered.add(push.data);
        }
        ShadowLooper.idleMainLooper();
        return delivered;
    }

    /** Another user of the backend, acting through plain HTTP calls. */
    protected static final class Partner {
        private final OkHttpClient http = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build();
        public final String key, token;

        public Partner(String key) {
            this.key = key;
            this.token = "token-" + key;
        }

        public String call(String method, String path, String json) throws IOException {
            RequestBody body = json == null ? (method.equals("GET") || method.equals("DELETE") ? null
                    : RequestBody.create(new byte[0])) : RequestBody.create(json, MediaType.get("application/json"));
            Request request = new Request.Builder().url(backend.url() + path).method(method, body)
                    .header("USER-UNIQUE-KEY", key).header("USER-TOKEN", token).header("USER-COUNTRY", "US").build();
            try (Response response = http.newCall(request).execute()) {
                String text = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) throw new IOException(response.code() + " " + text);
                return text;
            }
        }
    }
}
