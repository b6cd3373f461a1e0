package ads.bridge;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ads.AdsProvider;
import ads.model.CartProduct;

import app.coordinator.SdkHelper;
import app.log.Logger;

import js.JsBridge;

/**
 * Reports what happened to sponsored ads (impressions, clicks, sales) to the RMN event endpoint
 * through ProxyClient.logEvent. Impressions are queued and sent together; a click or a sale is
 * sent at once, together with the impressions queued before it, so the endpoint gets the events
 * in the order they happened.
 */
public final class AdManager {

    /** Queued impressions are sent once this many events are waiting. */
    private static final int BATCH_SIZE = 10;

    private final Application application;
    private final ProxyClient proxyClient;
    private final List<JSONObject> pending = new ArrayList<>();
    /** Ads whose impression was recorded since the app last came to the foreground. */
    private final Set<String> shownAdIds = new HashSet<>();

    public AdManager(Application application, ProxyClient proxyClient) {
        this.application = application;
        this.proxyClient = proxyClient;
    }

    /**
     * Sends every queued event now. Called when this manager's bridge is about to be replaced, so
     * nothing it queued is lost.
     */
    public void start() {
        flush(application);
    }

    /** A new visit starts: each ad shown from now on counts one impression again. */
    public void onForeground(Context context) {
        synchronized (shownAdIds) {
            shownAdIds.clear();
        }
        flush(context);
    }

    /** The app leaves the foreground: what is queued is sent before the process may be stopped. */
    public void onBackground(Context context) {
        flush(context);
    }

    /**
     * An ad the SDK fetched was handed to the app. Counted once per ad per visit.
     */
    public void trackImpression(Context context, String adId, String misc) {
        synchronized (shownAdIds) {
            if (!shownAdIds.add(adId)) {
                return;
            }
        }
        try {
            JSONObject event = baseEvent(context, "impression", new JSONObject());
            event.put("ad_id", adId);
            event.put("misc", misc);
            enqueue(context, event, false);
        } catch (Throwable e) {
            Logger.INSTANCE.error(e, "track impression failed: %s", adId);
        }
    }

    /** A page showed a sponsored product. */
    public void impression(Context context, String productJson, String adActionJson) {
        try {
            JSONObject event = baseEvent(context, "impression", pageJson(adActionJson));
            event.put("product", new JSONObject(productJson));
            enqueue(context, event, false);
        } catch (Throwable e) {
            Logger.INSTANCE.error(e, "log impression failed: %s, %s", productJson, adActionJson);
        }
    }

    /** A page's sponsored product was clicked. */
    public void click(Context context, String productJson, String adActionJson) {
        try {
            JSONObject event = baseEvent(context, "click", pageJson(adActionJson));
            event.put("product", new JSONObject(productJson));
            enqueue(context, event, true);
        } catch (Throwable e) {
            Logger.INSTANCE.error(e, "log click failed: %s, %s", productJson, adActionJson);
        }
    }

    /** Products bought after an ad action; each line keeps its id, quantity, price, brand and advertiser. */
    public void sales(Context context, String adActionJson, List<CartProduct> sales) {
        try {
            JSONObject event = baseEvent(context, "sales", pageJson(adActionJson));
            JSONArray products = new JSONArray();
            for (CartProduct product : sales) {
                products.put(product.toJson());
            }
            event.put("products", products);
            enqueue(context, event, true);
        } catch (Throwable e) {
            Logger.INSTANCE.error(e, "log sales failed: %s", adActionJson);
        }
    }

    /**
     * The ad action a page sends, after the shared JsBridge interceptors have rewritten it (the
     * page's user_agent becomes the SDK's). An empty text gives an empty object.
     */
    private JSONObject pageJson(String adActionJson) throws JSONException {
        JSONObject json = adActionJson == null || adActionJson.isEmpty() ? new JSONObject() : new JSONObject(adActionJson);
        JSONObject intercepted = JsBridge.instance.intercept(json);
        return intercepted != null ? intercepted : json;
    }

    /**
     * Adds what every event carries, keeping any of these keys the page already set: the
     * marketplace, the user (as session_id and customer, the same way ad requests send it), the
     * SDK user agent and the time of the event in milliseconds.
     */
    private JSONObject baseEvent(Context context, String type, JSONObject event) throws JSONException {
        event.put("event_type", type);
        AdsProvider provider = minevel.MinevelSdk.getInstance().getRmnSdk();
        SponsoredAdsBridge bridge = provider instanceof SponsoredAdsBridge ? (SponsoredAdsBridge) provider : null;
        if (bridge != null) {
            if (!event.has("marketplace_id")) {
                event.put("marketplace_id", bridge.getMarketplaceId());
            }
            if (!event.has("user_agent")) {
                event.put("user_agent", bridge.generateUserAgent());
            }
        }
        String userId = String.valueOf(SdkHelper.getOrCreateUserId(context));
        if (!event.has("session_id")) {
            event.put("session_id", userId);
        }
        if (!event.has("customer")) {
            event.put("customer", new JSONObject().put("customer_id", userId).put("device_type", "android"));
        }
        if (!event.has("event_ts")) {
            event.put("event_ts", System.currentTimeMillis());
        }
        return event;
    }

    private void enqueue(Context context, JSONObject event, boolean sendNow) {
        boolean full;
        synchronized (pending) {
            pending.add(event);
            full = pending.size() >= BATCH_SIZE;
        }
        if (sendNow || full) {
            flush(context);
        }
    }

    /** Sends the queued events as one {"events": [...]} request; the queue is emptied first. */
    private void flush(Context context) {
        JSONArray events = new JSONArray();
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            for (JSONObject event : pending) {
                events.put(event);
            }
            pending.clear();
        }
        try {
            proxyClient.logEvent(context, new JSONObject().put("events", events), null);
        } catch (Throwable e) {
            Logger.INSTANCE.error(e, "send ad events failed: %s", events);
        }
    }
}
