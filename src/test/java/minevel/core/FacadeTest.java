/*
 * Checks that the user setters of MinevelSdk.shared lead to the same backend uploads as the
 * channel's calls. After configuring the app, it sets every user attribute, tracks one value
 * event, flushes, and waits for that event at the backend. It then merges the profiles object of
 * every kept batch into one, and compares each expected key by its string form.
 */
package minevel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minevel.minevel_flutter.EventsTest;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.App;
import testing.Dart;

/** The public facade's user setters reach the same sinks as the channel's, and go up with the next batch. */
@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    @Test
    public void userSettersAndEventsReachTheBackend() throws Exception {
        App.configured();
        MinevelSdk.SdkFacade sdk = MinevelSdk.shared;
        sdk.setUserId("bea-3");
        sdk.setUserProperty("tier", "silver");
        // The birthday is given in epoch seconds and goes up split into the day_of_birth,
        // month_of_birth and year_of_birth fields.
        sdk.setUserBirthday(639662400L); // 1990-04-09 12:00 UTC
        sdk.setUserScore(42L);
        sdk.setUserRegion("north");
        sdk.setUserCity("Lisbon");
        sdk.setUserGroup("baristas");
        sdk.setUserSegment("regulars");
        sdk.setUserTag("oat");
        sdk.setUserAge(34);
        sdk.setUserLevel(3);
        sdk.setUserRank(1);
        sdk.setUserLocale("pt-PT");
        sdk.setUserPhone("+351911");
        sdk.setUserEmail("bea@example.com");
        sdk.setUserName("Bea");
        sdk.setUserChannel("app");
        sdk.setUserSource("flyer");
        // The value's currency goes up in the event's vtsCurr field.
        sdk.trackValueEvent("beans_bought", new JSONObject().put("kg", 1), 12.0, "EUR");
        sdk.flush(); // sends the queue now, as the channel's flush
        // Upload is asynchronous, so the test polls for up to 30 s.
        assertTrue(Dart.idleUntil(() -> {
            try {
                return !EventsTest.uploaded("beans_bought").isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 30000));
        assertEquals("EUR", EventsTest.uploaded("beans_bought").get(0).getString("vtsCurr"));

        JSONObject profile = new JSONObject();
        JSONArray batches = EventsTest.keptBatches();
        // Profile fields may be spread over several batches. Copying them in order lets a later
        // batch overwrite an earlier value for the same key.
        for (int b = 0; b < batches.length(); b++) {
            JSONObject p = batches.getJSONObject(b).getJSONObject("profiles");
            for (Iterator<String> keys = p.keys(); keys.hasNext(); ) {
                String key = keys.next();
                profile.put(key, p.get(key));
            }
        }
        // Several setters go up under other keys: setUserPhone as phoneNo and setUserSource as
        // utmSource.
        JSONObject want = new JSONObject("{\"user_id\":\"bea-3\",\"tier\":\"silver\",\"day_of_birth\":9,\"month_of_birth\":4,"
                + "\"year_of_birth\":1990,\"score\":42,\"region\":\"north\",\"city\":\"Lisbon\",\"group\":\"baristas\","
                + "\"segment\":\"regulars\",\"tag\":\"oat\",\"age\":34,\"level\":3,\"rank\":1,\"locale\":\"pt-PT\","
                + "\"phoneNo\":\"+351911\",\"email\":\"bea@example.com\",\"name\":\"Bea\",\"channel\":\"app\",\"utmSource\":\"flyer\"}");
        for (Iterator<String> keys = want.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Comparing string forms lets a long 42 match an int 42. A missing key reads as "null"
            // and fails, with the key as the message.
            assertEquals(key, want.get(key).toString(), String.valueOf(profile.opt(key)));
        }
    }
}
