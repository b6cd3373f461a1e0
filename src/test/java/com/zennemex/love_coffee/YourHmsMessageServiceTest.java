/*
 * Checks the Huawei push service as the package manager resolves it for the messaging action. A
 * message with a title or alert becomes a notification whose tap opens MainActivity, while
 * messages that are not JSON, are null or carry only custom data post nothing. Each new token
 * replaces the one read back through a4_2.getPushToken.
 */
package com.zennemex.love_coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import com.huawei.hms.push.RemoteMessage;
import com.onesignal.a4_2;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Huawei push service, as Android starts it for Huawei's messaging action, and its OneSignal bridge. */
@RunWith(RobolectricTestRunner.class)
public class YourHmsMessageServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The service as Android finds it for Huawei's messaging action, created as Android creates it. */
    private YourHmsMessageService hmsService() {
        // setPackage limits resolution to this app, so the first match must be the app's own
        // service.
        Intent event = new Intent("com.huawei.push.action.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(event, 0);
        // If no service is declared for the action, get(0) throws and the test fails.
        assertEquals(YourHmsMessageService.class.getName(), found.get(0).serviceInfo.name);
        // The service is built with the messaging intent that resolved it, as Android passes it.
        return Robolectric.buildService(YourHmsMessageService.class, event).create().get();
    }

    private List<Notification> shown() {
        // This lists every notification posted so far in the test, which the size checks rely on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void hmsMessageIsShownAsANotificationThatOpensTheApp() {
        // title becomes the notification title and alert its text.
        hmsService().onMessageReceived(new RemoteMessage("{\"title\":\"Coffee time\",\"alert\":\"Your latte is ready\"}"));

        assertEquals(1, shown().size());
        Notification n = shown().get(0);
        // String.valueOf turns a missing CharSequence into "null" instead of throwing, so a
        // missing title fails the comparison.
        assertEquals("Coffee time", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Your latte is ready", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The saved intent inside the content PendingIntent names MainActivity, so a tap opens the
        // app.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void hmsMessagesWithoutTitleAndBodyOrNotJsonShowNothing() {
        YourHmsMessageService service = hmsService();
        service.onMessageReceived(new RemoteMessage("not json"));
        service.onMessageReceived(new RemoteMessage(null));
        // A payload with only custom data has neither title nor alert, so it posts nothing.
        service.onMessageReceived(new RemoteMessage("{\"custom\":{\"i\":\"42\"}}"));
        assertEquals(0, shown().size());

        // alert alone is enough to post one notification.
        service.onMessageReceived(new RemoteMessage("{\"alert\":\"Body only\"}"));
        assertEquals(1, shown().size());
    }

    @Test
    public void newHmsTokenIsKeptAndReplacedByTheNext() {
        // There is no token until the service has received one.
        assertNull(a4_2.getPushToken(app));
        YourHmsMessageService service = hmsService();
        service.onNewToken("hms-token-1");
        assertEquals("hms-token-1", a4_2.getPushToken(app));
        service.onNewToken("hms-token-2");
        assertEquals("hms-token-2", a4_2.getPushToken(app));
    }
}
