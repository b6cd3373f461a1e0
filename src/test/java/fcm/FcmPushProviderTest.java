/*
 * Checks the device's FCM token flow against Firebase Messaging's own token store.
 * playServicesIssues writes a token into that store through reflection, so Firebase hands back
 * that value when the app asks for it. onNewToken on FcmPushReceiver then tells the app that a new
 * token exists. tokenSent logs a uniquely tagged event and reads the gcmId of the profile that
 * went up. The test also swaps in a PushHandler that blocks, to show that the token fetch runs off
 * the main thread.
 */
package fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.os.Looper;
import app.push.PushHandler;
import com.google.firebase.*;
import com.minevel.sdk.push.fcm.*;
import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;
import testing.Dart;

/** The device's push token: fetched from Firebase at configure, renewed when Firebase hands a new one, sent with the profile. */
@RunWith(RobolectricTestRunner.class)
public class FcmPushProviderTest {
    /**
     * The same sender id goes into FirebaseOptions and is the key the token is saved under, so the
     * saved token matches the sender Firebase looks up.
     */
    static final String SENDER = "1234567890";

    /**
     * Plays Google Play services: the token it gave Firebase Messaging, kept where Firebase keeps it
     * (its token store) before Firebase tells the app.
     */
    static void playServicesIssues(String token) throws Exception {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        // Firebase Messaging's Store class is internal, so it is built reflectively on the app
        // context.
        Object store = ReflectionHelpers.callConstructor(Class.forName("com.google.firebase.messaging.Store"),
                from(Context.class, context));
        // The token is saved with the app's current versionCode, which is the version it is later
        // read against.
        String version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        ReflectionHelpers.callInstanceMethod(store, "saveToken", from(String.class, ""), from(String.class, SENDER),
                from(String.class, token), from(String.class, version));
    }

    @Before
    public void start() throws Exception {
        // FirebaseApp.initializeApp throws if the default app already exists. Firebase and token-1
        // are therefore set up only before the first start in this JVM.
        if (PushTesting.app == null) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
                    .setApplicationId("1:" + SENDER + ":android:5ca1ab1e").setProjectId("love-coffee").setApiKey("test-key").setGcmSenderId(SENDER).build());
            playServicesIssues("token-1");
        }
        PushTesting.start();
    }

    static String tokenSent() {
        try {
            // The nanoTime suffix makes this event unique, so the lookup matches this round's
            // upload and not an earlier one.
            String check = "check-" + System.nanoTime();
            PushTesting.app.dart.call("logEvent", "{\"eventName\":\"token_checked\",\"parameters\":{\"n\":\"" + check + "\"}}");
            PushTesting.uploaded("token_checked", check);
            return PushTesting.profileSent().optString("gcmId");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void newTokenIsSavedAndSentWithTheProfile() throws Exception {
        // The token fetch and its upload are asynchronous, so the test polls for up to 15 s.
        assertTrue(Dart.idleUntil(() -> "token-1".equals(tokenSent()), 15000));

        playServicesIssues("token-2");
        // The service is created and told about token-2 directly, as Firebase would deliver it.
        Robolectric.buildService(FcmPushReceiver.class).create().get().onNewToken("token-2");
        assertTrue(Dart.idleUntil(() -> "token-2".equals(tokenSent()), 15000));

        // Play services answers slowly: the main thread does not wait for it
        PushHandler firebase = PushHandler.handlers.get(PushHandler.PushService.Firebase);
        CountDownLatch answer = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        // The replacement handler blocks fetchToken on the latch for up to 10 s and then
        // delegates, and getParams only delegates.
        PushHandler.handlers.put(PushHandler.PushService.Firebase, new PushHandler() {
            @Override
            public kotlin.Pair<String, Throwable> fetchToken(Map<String, String> params) {
                try {
                    answer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                answered.set(true);
                return firebase.fetchToken(params);
            }

            @Override
            public Map<?, ?> getParams(Object message) {
                return firebase.getParams(message);
            }
        });
        playServicesIssues("token-3");
        Robolectric.buildService(FcmPushReceiver.class).create().get().onNewToken("token-3");
        shadowOf(Looper.getMainLooper()).idle();
        // If the fetch had run on the main thread, idle would have blocked on the latch and
        // answered would now be true.
        assertFalse(answered.get());
        // Releasing the latch lets the background fetch return token-3.
        answer.countDown();
        assertTrue(Dart.idleUntil(() -> "token-3".equals(tokenSent()), 15000));
        // The handlers map is static and shared by every test, so the original Firebase handler is
        // put back.
        PushHandler.handlers.put(PushHandler.PushService.Firebase, firebase);
    }
}
