package app.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.App;
import testing.Backend;
import testing.Dart;

/** The inbox as Dart drives it: fetched from the user server, listed by status, marked, bounded. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    private static List<Long> ids(Dart dart, String filters) throws Exception {
        JSONArray inboxes = new JSONArray((String) dart.call("getInboxes", filters).value);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < inboxes.length(); i++) {
            ids.add(inboxes.getJSONObject(i).getLong("notificationId"));
        }
        return ids;
    }

    /** The inbox fetches (exitPush=0; the session's user-server call asks with exitPush=1). */
    private static int inboxFetches() throws Exception {
        int n = 0;
        for (JSONObject r : Backend.received("/user")) {
            n += "0".equals(r.getJSONObject("query").optString("exitPush")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void fetchListMarkRestartAndBound() throws Exception {
        App app = App.configured();
        Dart dart = app.dart;
        // the session's user-server call stores the inbox too (InAppManager): let it land, then empty the store
        Dart.idleUntil(() -> InboxMessage.inboxes.size() == 3, 15000);
        InboxMessage.clearInboxes();

        Dart.Reply fetched = dart.call("fetchInboxMessages", "{}");
        assertTrue(fetched.toString(), fetched.done && fetched.errorCode == null);
        assertEquals(1, inboxFetches());
        JSONObject query = Backend.received("/user").get(Backend.received("/user").size() - 1).getJSONObject("query");
        assertEquals("lovecoffee", query.getString("appId"));
        assertEquals("1", query.getString("inapp"));
        // live campaigns open to everyone; the ended one and the members' one are not stored
        assertEquals(List.of(9100000001L, 9100000002L, 9100000003L), ids(dart, "{}"));
        JSONObject first = new JSONArray((String) dart.call("getInboxes", "{}").value).getJSONObject(0);
        assertEquals("Double stamps this week", first.getString("title"));
        assertEquals("lovecoffee://rewards", first.getString("deepLink"));
        assertEquals("DOUBLE", first.getJSONObject("qgPayload").getString("promo"));
        assertEquals("UNREAD", first.getString("status"));

        assertNull(dart.call("setInboxStatus", "{\"notificationId\":9100000002,\"status\":\"read\"}").errorCode);
        assertNull(dart.call("setInboxStatus", "{\"notificationId\":9100000003,\"status\":\"DELETED\"}").errorCode);
        assertEquals(List.of(9100000001L), ids(dart, "{\"read\":false}"));
        assertEquals(List.of(9100000001L, 9100000002L), ids(dart, "{}"));
        assertEquals(List.of(9100000003L), ids(dart, "{\"unread\":false,\"read\":false,\"deleted\":true}"));
        // an id that fits 32 bits comes from Dart as an Int
        synchronized (InboxMessage.inboxes) {
            InboxMessage.inboxes.put("42", new InboxMessage("42", "", "", "Small id", "", null, 0, 0));
        }
        assertNull(dart.call("setInboxStatus", "{\"notificationId\":42,\"status\":\"read\"}").errorCode);
        assertEquals(InboxMessage.Status.READ, InboxMessage.inboxes.remove("42").status);

        // a new process starts with an empty store and the SDK loads the saved one as it comes up;
        // a refetch keeps each message's status
        InboxMessage.clearInboxes();
        assertEquals(List.of(), ids(dart, "{}"));
        InboxMessage.loadInboxes(app.activity.getApplicationContext());
        assertEquals(List.of(9100000002L), ids(dart, "{\"unread\":false}"));
        dart.call("fetchInboxMessages", "{}");
        assertEquals(2, inboxFetches());
        assertEquals(List.of(9100000003L), ids(dart, "{\"unread\":false,\"read\":false,\"deleted\":true}"));

        // the record limit drops the last ones and bounds later fetches
        assertNull(dart.call("updateInboxRecordLimit", "{\"limit\":2}").errorCode);
        assertEquals(List.of(9100000001L, 9100000002L), ids(dart, "{\"deleted\":true}"));
        dart.call("fetchInboxMessages", "{}");
        assertEquals(3, inboxFetches());
        assertEquals(List.of(9100000001L, 9100000002L), ids(dart, "{\"deleted\":true}"));
        assertEquals("ILLEGAL_ARGUMENT", dart.call("updateInboxRecordLimit", "{\"limit\":-1}").errorCode);
        assertEquals(2, InboxMessage.getRecordLimit());
    }
}
