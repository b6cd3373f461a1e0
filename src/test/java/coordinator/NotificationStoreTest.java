/*
 * Delivers pushes straight to the notification job's onHandleWork and reads the stored list back
 * through Dart calls. It checks which pushes are kept while storage is off, the maximum count,
 * replacement on redelivery, deletion by index and clearing. deliver builds a QG message with a
 * fixed title and an order text for each id, and stored reduces Dart's JSON answer to ids in
 * stored order.
 */
package coordinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import com.minevel.aiqua.sdk.NotificationJobIntentService;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testing.App;
import testing.Dart;

/** Stored push notifications, as Dart manages them, on the store the push service writes. */
@RunWith(RobolectricTestRunner.class)
public class NotificationStoreTest {

    /** A push as the push service's job receives it. */
    private static void deliver(NotificationJobIntentService service, long id, String extra) throws Exception {
        // notificationId and message are put in after parsing, so the id is a JSON number and the
        // text follows the id.
        JSONObject message = new JSONObject("{\"source\":\"QG\",\"type\":\"basic\",\"title\":\"Love Coffee\"" + extra + "}")
                .put("notificationId", id).put("message", "Order " + id + " is ready");
        // The intent carries action QG and the message as a string in its message extra.
        service.onHandleWork(new Intent(service, NotificationJobIntentService.class).setAction("QG")
                .putExtra("message", message.toString()));
    }

    private static List<Long> stored(Dart dart) throws Exception {
        JSONArray array = new JSONArray((String) dart.call("getStoredNotifications", "{}").value);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getJSONObject(i).getLong("notificationId"));
        }
        return ids;
    }

    @Test
    public void storeBoundReadAndDelete() throws Exception {
        Dart dart = App.configured().dart;
        // setupService creates the service, so its work can be handed to onHandleWork directly
        // without a scheduler.
        NotificationJobIntentService service = Robolectric.setupService(NotificationJobIntentService.class);

        // storage off: only pushes with an expiry are kept
        deliver(service, 501, "");
        // Only 502 carries an expiry, so only 502 is stored while storage is off.
        deliver(service, 502, ",\"expiry\":4102444800000");
        assertEquals(List.of(502L), stored(dart));

        assertNull(dart.call("enableStoredNotifications", "{}").errorCode);
        assertNull(dart.call("setMaxNumStoredNotifications", "{\"limit\":3}").errorCode);
        for (long id = 503; id <= 506; id++) {
            deliver(service, id, "");
        }
        // a redelivered push replaces its earlier copy; the oldest go beyond the maximum
        deliver(service, 505, "");
        // With a limit of 3, delivering 503 to 506 leaves 504, 505 and 506 and drops 502 and 503,
        // and redelivering 505 moves it to the end, giving 504, 506, 505.
        assertEquals(List.of(504L, 506L, 505L), stored(dart));
        JSONArray text = new JSONArray((String) dart.call("getStoredNotifications", "{}").value);
        // The stored entry keeps the message text that deliver built.
        assertEquals("Order 504 is ready", text.getJSONObject(0).getString("message"));

        // Index 1 in [504, 506, 505] removes 506.
        assertNull(dart.call("deleteStoredNotificationAtIndex", "{\"index\":1}").errorCode);
        assertEquals(List.of(504L, 505L), stored(dart));
        // An index past the end succeeds and removes nothing, while a negative index is rejected.
        assertNull(dart.call("deleteStoredNotificationAtIndex", "{\"index\":7}").errorCode);
        assertEquals("ILLEGAL_ARGUMENT", dart.call("deleteStoredNotificationAtIndex", "{\"index\":-1}").errorCode);
        assertEquals("ILLEGAL_ARGUMENT", dart.call("setMaxNumStoredNotifications", "{\"limit\":-1}").errorCode);
        // The rejected calls leave the list unchanged.
        assertEquals(List.of(504L, 505L), stored(dart));

        assertNull(dart.call("deleteStoredNotifications", "{}").errorCode);
        // deleteStoredNotifications empties the store.
        assertEquals(List.of(), stored(dart));
    }
}
