/*
 * Drives event logging, flushing, the profile setters and deep-link attribution through the Dart
 * channel. Results are checked at three points: the on-device event queue, the local logged-events
 * store, and the batches the test backend kept for the device endpoint. The app is configured once
 * and kept in static fields, so every test after the first reuses it, and the helpers search by
 * event name rather than by position. flushUntilUploaded is the shared wait: it flushes, then
 * idles until an event is both kept by the backend and gone from the queue. Two tests point the
 * endpoint elsewhere, retrying up to three times, and then restore it.
 */
package com.minevel.minevel_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.event.cache.EventStore;
import app.prefs.PreferenceStore;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import model.LoggedEvent;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.App;
import testing.Backend;
import testing.Dart;

/** logEvent, flush, the profile setters and deep-link attribution, as Dart calls them, up to the device backend. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private static App started;
    private static Context context;
    private static Dart dart;

    @Before
    public void start() throws Exception {
        // Configures only on the first test; the guard keeps the same app, context and channel for
        // the rest of the class.
        if (started == null) {
            started = App.configured();
            context = started.activity.getApplicationContext();
            dart = started.dart;
        }
    }

    /** The batches the device backend has kept (GET /dback), oldest first. */
    public static JSONArray keptBatches() throws Exception {
        // A GET on the path the device posts to returns the kept batches as a JSON array;
        // try-with-resources closes the stream.
        try (InputStream in = new URL(Backend.url() + "/dback").openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The kept events named so, oldest first. */
    public static List<JSONObject> uploaded(String eventName) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray batches = keptBatches();
        for (int b = 0; b < batches.length(); b++) {
            JSONArray events = batches.getJSONObject(b).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (events.getJSONObject(i).getString("eventName").equals(eventName)) {
                    found.add(events.getJSONObject(i));
                }
            }
        }
        return found;
    }

    public static boolean queued(Context context, String eventName) {
        for (String event : EventStore.getInstance(context).getAllEvents()) {
            // Matches on the raw stored string without parsing it, so it only finds events stored
            // as compact JSON with no space after the colon.
            if (event.contains("\"eventName\":\"" + eventName + "\"")) {
                return true;
            }
        }
        return false;
    }

    static List<JSONObject> logged(String eventName) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Reads the local logged-events store from time zero, so every event logged in this app is
        // scanned, and each matching payload is parsed as JSON.
        for (LoggedEvent e : app.events.EventStore.getInstance().getEventsSince(0)) {
            if (eventName.equals(e.getName())) {
                found.add(new JSONObject(e.getPayload()));
            }
        }
        return found;
    }

    /** Flushes as Dart does and waits until the event is kept by the backend and pruned from the queue. */
    public static JSONObject flushUntilUploaded(Context context, Dart dart, String eventName) throws Exception {
        assertEquals(null, dart.call("minevel_flutter", "flush", "{}").errorCode);
        assertTrue(eventName + " not uploaded", Dart.idleUntil(() -> {
            try {
                // Both conditions are required: the event can already be kept by the backend while
                // it is still in the queue awaiting pruning.
                return !uploaded(eventName).isEmpty() && !queued(context, eventName);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 30000));
        return uploaded(eventName).get(0);
    }

    @Test
    public void logEventIsQueuedLoggedAndUploadedOnFlush() throws Exception {
        Dart.Reply reply = dart.call("logEvent",
                "{\"eventName\":\"coffee_ordered\",\"parameters\":{\"sku\":\"latte-12\"},\"vts\":4.5,\"vtsCurr\":\"EUR\"}");
        assertEquals(null, reply.errorCode);
        // Queued and logged are checked right after the reply, before any flush, so both must
        // already have happened when logEvent answers.
        assertTrue(queued(context, "coffee_ordered"));
        assertEquals("latte-12", logged("coffee_ordered").get(0).getJSONObject("parameters").getString("sku"));

        JSONObject event = flushUntilUploaded(context, dart, "coffee_ordered");
        assertEquals("latte-12", event.getJSONObject("parameters").getString("sku"));
        assertEquals(4.5, event.getDouble("vts"), 0);
        assertEquals("EUR", event.getString("vtsCurr"));
        assertTrue(event.has("uuid") && event.has("qgts"));
        // Batch 0 is the oldest kept batch; it must carry the device as android, plus the user and
        // profile sections.
        JSONObject batch = keptBatches().getJSONObject(0);
        assertEquals("android", batch.getString("device"));
        assertTrue(batch.has("userId") && batch.has("profiles") && batch.has("user_details"));
    }

    @Test
    public void logEventRules() throws Exception {
        // a currency needs a value
        assertEquals("ILLEGAL_ARGUMENT", dart.call("logEvent", "{\"eventName\":\"tip\",\"vtsCurr\":\"EUR\"}").errorCode);
        // names with "." or over 64 characters are refused: answered, but neither queued nor logged
        String longName = "x".repeat(65);
        // Refused names still answer with no error code, so the refusal shows only in the queue
        // and log checks below.
        assertEquals(null, dart.call("logEvent", "{\"eventName\":\"menu.opened\"}").errorCode);
        assertEquals(null, dart.call("logEvent", "{\"eventName\":\"" + longName + "\"}").errorCode);
        assertFalse(queued(context, "menu.opened") || queued(context, longName));
        assertTrue(logged("menu.opened").isEmpty() && logged(longName).isEmpty());
        // a currency that is not 3 letters is dropped, the value stays
        dart.call("logEvent", "{\"eventName\":\"tip_given\",\"vts\":2.0,\"vtsCurr\":\"EURO\"}");
        JSONObject tip = logged("tip_given").get(0);
        assertEquals(2.0, tip.getDouble("vts"), 0);
        assertFalse(tip.has("vtsCurr"));
    }

    @Test
    public void profileSettersAreSentWithTheNextBatch() throws Exception {
        // Method names and argument JSON alternate and are read in pairs by the loop below; an
        // empty utmContent counts as valid.
        String[] calls = {
            "setUserId", "{\"userId\":\"ana-7\"}", "setName", "{\"name\":\"Ana Lima\"}",
            "setFirstName", "{\"firstName\":\"Ana\"}", "setLastName", "{\"lastName\":\"Lima\"}",
            "setEmail", "{\"email\":\"ana@example.com\"}", "setPhoneNumber", "{\"phoneNo\":\"+351900\"}",
            "setCity", "{\"city\":\"Porto\"}", "setDayOfBirth", "{\"day\":9}", "setMonthOfBirth", "{\"month\":4}",
            "setYearOfBirth", "{\"year\":1990}", "setUserAttribute", "{\"key\":\"tier\",\"value\":\"gold\"}",
            "setUtmSource", "{\"utmSource\":\"news\"}", "setUtmMedium", "{\"utmMedium\":\"email\"}",
            "setUtmCampaign", "{\"utmCampaign\":\"spring\"}", "setUtmTerm", "{\"utmTerm\":\"latte\"}",
            "setUtmContent", "{\"utmContent\":\"\"}",
        };
        for (int i = 0; i < calls.length; i += 2) {
            // The method name is the assertion message, so a failure names the setter that
            // returned an error.
            assertEquals(calls[i], null, dart.call(calls[i], calls[i + 1]).errorCode);
        }
        // refused arguments
        assertEquals("ILLEGAL_ARGUMENT", dart.call("setUserId", "{\"userId\":\"\"}").errorCode);
        assertEquals("ILLEGAL_ARGUMENT", dart.call("setDayOfBirth", "{\"day\":0}").errorCode);
        assertEquals("ILLEGAL_ARGUMENT", dart.call("setUtmSource", "{}").errorCode);
        assertEquals("ILLEGAL_ARGUMENT", dart.call("setUserAttribute", "{\"value\":1}").errorCode);

        dart.call("logEvent", "{\"eventName\":\"profile_saved\"}");
        flushUntilUploaded(context, dart, "profile_saved");
        // Merges the profiles of all kept batches, with later batches overwriting earlier keys,
        // because the values may have been split over several uploads.
        JSONObject profile = new JSONObject();
        JSONArray batches = keptBatches();
        for (int b = 0; b < batches.length(); b++) {
            JSONObject p = batches.getJSONObject(b).getJSONObject("profiles");
            for (java.util.Iterator<String> keys = p.keys(); keys.hasNext(); ) {
                String key = keys.next();
                profile.put(key, p.get(key));
            }
        }
        // Setter names map to the kept keys: setUserId becomes user_id and setDayOfBirth becomes
        // day_of_birth, while phoneNo and the utm keys keep their argument names and
        // setUserAttribute stores under its own key.
        String expected = "{\"user_id\":\"ana-7\",\"name\":\"Ana Lima\",\"first_name\":\"Ana\",\"last_name\":\"Lima\","
                + "\"email\":\"ana@example.com\",\"phoneNo\":\"+351900\",\"city\":\"Porto\",\"day_of_birth\":9,"
                + "\"month_of_birth\":4,\"year_of_birth\":1990,\"tier\":\"gold\",\"utmSource\":\"news\","
                + "\"utmMedium\":\"email\",\"utmCampaign\":\"spring\",\"utmTerm\":\"latte\",\"utmContent\":\"\"}";
        JSONObject want = new JSONObject(expected);
        for (java.util.Iterator<String> keys = want.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // opt gives null for a missing key, which fails against the expected value; extra keys
            // in the merged profile are not checked.
            assertEquals(key, want.get(key), profile.opt(key));
        }
    }

    /** The kept profile values set under a key, oldest first. */
    private static List<Object> uploadedProfile(String key) throws Exception {
        List<Object> found = new ArrayList<>();
        JSONArray batches = keptBatches();
        for (int b = 0; b < batches.length(); b++) {
            // opt skips batches without that key, but every batch must have a profiles object or
            // getJSONObject throws.
            Object value = batches.getJSONObject(b).getJSONObject("profiles").opt(key);
            if (value != null) {
                found.add(value);
            }
        }
        return found;
    }

    @Test
    public void profileOfAFailedBatchIsSentAgainWithWhatWasSetMeanwhile() throws Exception {
        PreferenceStore prefs = new PreferenceStore(context);
        String endpoint = prefs.getDeviceBackendEndpoint();
        String cup = null;
        // A loopback socket with a backlog of 1 that accepts but never answers; the 10 s accept
        // timeout bounds each attempt.
        try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            held.setSoTimeout(10000);
            Socket inFlight = null;
            // a remote-config refresh still running from the start may put the endpoint back: then try again
            for (int attempt = 0; inFlight == null && attempt < 3; attempt++) {
                cup = "large-" + attempt;
                prefs.setDeviceBackendEndpoint("http://127.0.0.1:" + held.getLocalPort() + "/dback");
                dart.call("setUserAttribute", "{\"key\":\"cup\",\"value\":\"" + cup + "\"}");
                dart.call("flush", "{}");
                try {
                    inFlight = held.accept();
                } catch (SocketTimeoutException e) {
                    inFlight = null;
                }
            }
            // set while that batch waits for an answer, which then fails
            dart.call("setUserAttribute", "{\"key\":\"milk\",\"value\":\"oat\"}");
            // The endpoint is restored before the sockets close, so the retry goes to the test
            // backend.
            prefs.setDeviceBackendEndpoint(endpoint);
            held.close();
            inFlight.close();
        }
        // Flushes on each poll until oat shows up under milk in a kept profile; the cup value from
        // the failed batch must also appear among the kept values.
        assertTrue(Dart.idleUntil(() -> {
            try {
                dart.call("flush", "{}");
                return uploadedProfile("milk").contains("oat");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 30000));
        assertTrue(uploadedProfile("cup").contains(cup));
    }

    @Test
    public void deepLinkAttributionRidesOnEventsUntilTheWindowEnds() throws Exception {
        // Zero seconds and a missing seconds field are refused; both windows are set to 2 s so the
        // wait below can outlast them.
        assertEquals("ILLEGAL_ARGUMENT", dart.call("setAttributionWindow", "{\"seconds\":0}").errorCode);
        assertEquals("ILLEGAL_ARGUMENT", dart.call("setClickAttributionWindow", "{}").errorCode);
        assertEquals(null, dart.call("setAttributionWindow", "{\"seconds\":2}").errorCode);
        assertEquals(null, dart.call("setClickAttributionWindow", "{\"seconds\":2}").errorCode);
        // Start of the windows; the second event is logged only after 3 s, past both 2 s windows.
        long opened = System.currentTimeMillis();
        // a LINE link from notification 777, carrying a Google Ads click id
        assertEquals(null, dart.call("handleUriOpened",
                "{\"uriString\":\"lovecoffee://menu?gclid=abc123&_lnuid=u1&_lnchid=c1&aiqua_attr=777.click\"}").errorCode);
        // The gclid parameter becomes utm_source google and utm_medium cpc, with the click id as
        // utm_campaign.
        JSONObject redirected = logged("aiq_deep_link_redirected").get(0).getJSONObject("parameters");
        assertEquals("google", redirected.getString("utm_source"));
        assertEquals("cpc", redirected.getString("utm_medium"));
        assertEquals("abc123", redirected.getString("utm_campaign"));

        dart.call("logEvent", "{\"eventName\":\"latte_liked\"}");
        // The result is ignored; the idle only waits until 3 s after the link was opened.
        Dart.idleUntil(() -> System.currentTimeMillis() > opened + 3000, 10000);
        dart.call("logEvent", "{\"eventName\":\"latte_unliked\"}");
        JSONObject inWindow = flushUntilUploaded(context, dart, "latte_liked");
        assertEquals("google", inWindow.getString("utm_source"));
        assertEquals("abc123", inWindow.getString("utm_campaign"));
        // 777, the number before .click in aiqua_attr, is carried as both notificationId and
        // lastClkdNotId.
        assertEquals(777, inWindow.getLong("notificationId"));
        assertEquals(777, inWindow.getLong("lastClkdNotId"));
        JSONObject after = flushUntilUploaded(context, dart, "latte_unliked");
        // After the window none of the attribution keys remain; the event's JSON is the failure
        // message.
        assertFalse(after.toString(), after.has("utm_source") || after.has("notificationId") || after.has("lastClkdNotId"));
        assertEquals(1, uploaded("aiq_deep_link_redirected").size());

        // the link is normalised: cs/cm/cn into utm keys, and the utm keys of a "dl" link
        dart.call("handleUriOpened", "{\"uriString\":\"lovecoffee://promo?cs=flyer&cm=print&cn=june\"}");
        dart.call("handleUriOpened", "{\"uriString\":\"lovecoffee://promo?dl="
                + "https%3A%2F%2Fcoffee.example%2Fp%3Futm_source%3Dnews%26utm_term%3Dmocha\"}");
        List<JSONObject> links = logged("aiq_deep_link_redirected");
        JSONObject dl = links.get(0).getJSONObject("parameters");
        JSONObject cs = links.get(1).getJSONObject("parameters");
        // cs, cm and cn map to utm_source, utm_medium and utm_campaign, in that order.
        assertEquals("flyer/print/june", cs.getString("utm_source") + "/" + cs.getString("utm_medium") + "/" + cs.getString("utm_campaign"));
        // The dl value is URL-decoded, and the utm keys of its query are lifted into the event
        // parameters.
        assertEquals("news/mocha", dl.getString("utm_source") + "/" + dl.getString("utm_term"));
        assertEquals("ILLEGAL_ARGUMENT", dart.call("handleUriOpened", "{}").errorCode);
    }

    @Test
    public void failedUploadKeepsEventsForTheNextTry() throws Exception {
        PreferenceStore prefs = new PreferenceStore(context);
        String endpoint = prefs.getDeviceBackendEndpoint();
        String failed = null;
        // a remote-config refresh still running from the start may put the endpoint back: then try again
        for (int attempt = 0; failed == null && attempt < 3; attempt++) {
            String name = "retry_me_" + attempt;
            prefs.setDeviceBackendEndpoint(Backend.url() + "/dback-down");
            dart.call("logEvent", "{\"eventName\":\"" + name + "\"}");
            dart.call("flush", "{}");
            Dart.idleUntil(() -> {
                try {
                    return Backend.received("/dback-down").toString().contains(name) || !uploaded(name).isEmpty();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, 30000);
            // failed stays null when the event got through, which keeps the loop going.
            failed = uploaded(name).isEmpty() ? name : null;
        }
        assertTrue(Backend.received("/dback-down").toString().contains(failed));
        // A 300 ms pause whose condition is never true, giving the failed upload time to settle
        // before the queue check.
        Dart.idleUntil(() -> false, 300);
        // The event of the refused batch must still be queued for the next try.
        assertTrue(queued(context, failed));

        prefs.setDeviceBackendEndpoint(endpoint);
        flushUntilUploaded(context, dart, failed);
        String sent = failed;
        // sent is an effectively final copy of failed, which the lambda needs because failed was
        // reassigned in the loop.
        assertTrue(Dart.idleUntil(() -> !queued(context, sent), 15000));
    }
}
