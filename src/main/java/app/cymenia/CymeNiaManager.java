/*
 * Tracks one screen at a time, either a WebView page or a native view, and reports it over a
 * socket connection. initialize builds the storage, socket, event batcher, lifecycle observer and
 * bridge, then hands them to configure, which also settles the data-collection flag and registers
 * the reset-session receiver. startLogging binds the bridge to a WebView, and the page's onPage
 * callback later supplies init data and a reply before reconnecting; startLoggingView takes its
 * page types from the view's attributes instead. Each connect leads to sendInitData, whose server
 * reply onInit stores as ids. Bridge callbacks act only for the WebView held by currentTarget, and
 * destroy undoes what configure registered.
 */
package app.cymenia;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import app.log.Dispatcher;
import app.log.HandlerRegistry;
import app.log.Logger;
import model.InitData;
import app.inbox.bridge.InboxBridge;
import io.socket.client.Ack;
import minevel.core.MinevelSdk;
import api.ActionType;
import api.ScreenType;
import api.ViewAttributes;
import app.inbox.InboxApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives bridge callbacks from bound WebViews. onPage, onConversion and onEmit each first
 * compare the calling WebView with the view of currentTarget and return when they differ.
 */
public final class CymeNiaManager implements JsBridge.BridgeListener {
    /**
     * Init data parsed from the page in onPage. startLoggingView and onInit set it to null; while
     * it is null, sendInitData builds a fresh InitData from this class's fields.
     */
    public InitData initData;

    /**
     * onConnected sends init data only when this list is non-null and non-empty.
     */
    public ArrayList<ScreenType> pageTypes;

    /**
     * Written only by setDataCollection. It stays null when configure takes the flag from storage,
     * and is passed as-is into a newly built InitData.
     */
    public Boolean optIn;

    /**
     * Set only in startLoggingView to the display density in pixels per dp, for example 2.75 on a
     * 2.75x screen, and equal to scaleY.
     */
    public Float scaleX;

    public Float scaleY;

    /**
     * The page's ack from onPage. onInit calls it once with the server reply and then clears it.
     */
    public Ack replyCallback;

    public SessionStorage cacheStorage;

    public SocketClient socket;

    public EventBatcher behaviorLogger;

    public JsBridge webViewBridge;

    /**
     * Stays true until configure sets it from the optIn argument or from storage.
     */
    public boolean dataCollectionEnabled = true;

    public SocketLifecycleObserver socketHandler;

    public SessionResetReceiver resetReceiver;

    public String apiKey;

    public String apiHost;

    public Application application;

    public final TimeProvider timeProvider = new TimeProvider();

    public TrackedTarget currentTarget;

    /** The native scrollable view being followed, its listener, and its last horizontal offset. */
    public WeakReference<View> scrollView;

    public ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * Last horizontal offset of the followed view. The scroll listener compares against it so that
     * it skips callbacks where neither offset changed.
     */
    public int scrollLeft;

    /**
     * Receives socket events. Its onConnected callback is what turns every connect into a
     * sendInitData call.
     */
    public final SocketClient.SocketListener listener = new SocketClient.SocketListener() {
        @Override
        public void onConnected() {
            if (!(CymeNiaManager.this.pageTypes == null || CymeNiaManager.this.pageTypes.isEmpty())) {
                Logger.Companion.log("onConnect");
                CymeNiaManager.this.sendInitData();
            } else {
                Logger.Companion.log("onConnect but no page types");
            }
        }

        @Override
        public void onInit(JSONObject data) {
            try {
                // All three getString calls come before any write, so a reply missing a key
                // throws, stores nothing, keeps initData and leaves the reply uncalled.
                String uuid = data.getString("uuid");
                String usid = data.getString("usid");
                String sid = data.getString("sid");
                Logger.Companion.log("onReply: uuid=%s, usid=%s, sid=%s, %s", uuid, usid, sid, data);
                // 31536000 seconds: one year
                CymeNiaManager.this.cacheStorage.putString("cymeNiaUuid", uuid, 31536000);
                CymeNiaManager.this.cacheStorage.putStringWithExpiry("cymeNiaUsid", usid);
                CymeNiaManager.this.cacheStorage.putStringWithExpiry("cymeNiaSid", sid);
                Ack callback = CymeNiaManager.this.replyCallback;
                if (callback != null) {
                    callback.call(data);
                }
                // Clearing both lets a later reconnect rebuild InitData from fields, and keeps the
                // page's ack from being called a second time.
                CymeNiaManager.this.replyCallback = null;
                CymeNiaManager.this.initData = null;
                CymeNiaManager.this.socket.emit("minevel_id", new JSONObject().put("minevel_id", MinevelSdk.shared.getMinevelId()), null);
            } catch (Throwable e) {
                Logger.Companion.log("onReply (invalid): %s", data);
            }
        }

        @Override
        public void onExternalCampaign(JSONObject attributes) {
            // Campaigns are dropped until a screen has set page types.
            if (!CymeNiaManager.this.dataCollectionEnabled || CymeNiaManager.this.pageTypes == null) {
                return;
            }
            JSONObject creative = attributes.optJSONObject("creative");
            JSONObject inApp = creative != null ? creative.optJSONObject("inApp") : null;
            if (inApp == null) {
                Logger.Companion.log("onReceive but invalid inApp campaign data: %s", attributes);
                return;
            }
            Dispatcher.runOnMainThread(() -> forwardToInApp(inApp));
        }
    };

    /**
     * The notification is delivered only when the inbox is an InboxBridge. With any other inbox,
     * or none, the campaign is dropped without a log entry.
     */
    private static void forwardToInApp(JSONObject inAppAttributes) {
        InboxApi session = MinevelSdk.shared.getInbox();
        InboxBridge bridge;
        if (session instanceof InboxBridge) {
            bridge = (InboxBridge) session;
        } else {
            bridge = null;
        }
        if (bridge != null) {
            bridge.handleNotification(inAppAttributes);
        }
    }

    @Override
    public void onPage(WebView webView, String initDataString, Ack reply) {
        // The whole handler runs on the main thread, so the target check and field writes all
        // happen there.
        Dispatcher.runOnMainThread(() -> {
            TrackedTarget current = CymeNiaManager.this.currentTarget;
            // With no current target this compares null with the WebView, so a non-null WebView is
            // ignored.
            if (!Objects.equals(current == null ? null : current.getView(), webView)) {
                return;
            }
            if (!CymeNiaManager.this.dataCollectionEnabled) {
                Logger.Companion.log("onPage but data collection disabled: %s, %s", initDataString, reply);
                return;
            }
            CymeNiaManager.this.initData = InitData.Companion.parse(initDataString);
            CymeNiaManager.this.replyCallback = reply;
            CymeNiaManager.this.pageTypes = CymeNiaManager.this.initData.getPageTypes();
            sendScreenViewed(CymeNiaManager.this.pageTypes);
            Logger.Companion.log("onPage: %s %s, %s", CymeNiaManager.this.pageTypes, initDataString, reply);
            // Disconnecting first forces a new connection even if one is open, so onConnected
            // sends init data for this page.
            CymeNiaManager.this.socket.disconnect();
            CymeNiaManager.this.socket.connect(listener);
        });
    }

    @Override
    public void onConversion(WebView webView, String attr) throws JSONException {
        // Unlike onPage, this runs on the caller's thread.
        TrackedTarget current = this.currentTarget;
        if (!Objects.equals(current == null ? null : current.getView(), webView)) {
            return;
        }
        // Malformed JSON throws JSONException here, to the bridge caller, before anything is sent.
        JSONObject json = new JSONObject(attr);
        ConversionData conversion = ConversionData.Companion.parse(json);
        sendConversion(conversion);
        // The conversion has already been handed to the socket. A connect is started only when the
        // socket is neither connected nor reconnecting.
        if (this.socket.isConnected() || this.socket.getReconnecting()) {
            return;
        }
        Logger.Companion.log("onConversion but socket is not connected: %s", attr);
        this.socket.connect(listener);
    }

    @Override
    public void onEmit(WebView webView, String event, Object data, Ack reply) {
        TrackedTarget current = this.currentTarget;
        if (!Objects.equals(current == null ? null : current.getView(), webView)) {
            return;
        }
        // Events are emitted only while connected. Otherwise this event is dropped, and a connect
        // starts unless one is already in progress.
        if (this.socket.isConnected()) {
            this.socket.emit(event, data, reply);
            return;
        }
        if (this.socket.getReconnecting()) {
            return;
        }
        Logger.Companion.log("onEmit but socket is not connected: %s", event);
        this.socket.connect(listener);
    }

    /**
     * Undoes what configure and the start methods set up. resetReceiver is nulled only after a
     * successful unregister, so a failed attempt is logged and the field is left set.
     */
    public final synchronized void destroy() {
        Logger.Companion.log("destroy");
        HandlerRegistry.getInstance().removeListener(this.socketHandler);
        this.socket.disconnect();
        this.behaviorLogger.stopFlushTimer();
        stopScrollTracking();
        this.webViewBridge.unbind();
        try {
            SessionResetReceiver sessionResetReceiver = this.resetReceiver;
            if (sessionResetReceiver != null) {
                this.application.unregisterReceiver(sessionResetReceiver);
                this.resetReceiver = null;
            }
        } catch (Throwable e) {
            Logger.Companion.error(e, "unregister receiver failed");
        }
    }

    public final void refreshSessionIds(int expirySeconds) {
        this.cacheStorage.refreshSessionIds(expirySeconds);
    }

    /**
     * The batcher and the lifecycle observer share the same socket, and the bridge reports back to
     * this manager.
     */
    public final synchronized void initialize(Application application, String apikey, String apiHost, String socketHost, Boolean optIn) {
        SessionStorage storage = new SessionStorage(application);
        SocketClient socket = new SocketClient(apikey, socketHost);
        EventBatcher behaviorLogger = new EventBatcher(timeProvider, socket);
        SocketLifecycleObserver handler = new SocketLifecycleObserver(socket, behaviorLogger);
        JsBridge webViewBridge = new JsBridge(this);
        configure(storage, socket, behaviorLogger, handler, webViewBridge, application, apikey, apiHost, optIn);
    }

    /**
     * Accepts ready-built parts, so it can also be called without initialize. A null optIn reads
     * the stored flag, defaulting to enabled, without writing it back; a non-null optIn is
     * persisted through setDataCollection.
     */
    public final void configure(SessionStorage storage, SocketClient socket, EventBatcher eventBatcher, SocketLifecycleObserver handler, JsBridge webViewBridge, Application application, String apiKey, String apiHost, Boolean optIn) {
        Logger.Companion.log("configure: %s", apiKey);
        this.cacheStorage = storage;
        this.socket = socket;
        this.behaviorLogger = eventBatcher;
        this.webViewBridge = webViewBridge;
        this.apiKey = apiKey;
        this.apiHost = apiHost;
        this.application = application;
        HandlerRegistry.getInstance().addListener(handler);
        // Must be assigned before setDataCollection below, which calls into socketHandler.
        this.socketHandler = handler;
        if (optIn != null) {
            setDataCollection(optIn.booleanValue());
        } else {
            this.dataCollectionEnabled = loadDataCollection();
            handler.setDataCollectionEnabled(this.dataCollectionEnabled);
        }
        SessionResetReceiver resetReceiver = this.resetReceiver = new SessionResetReceiver();
        IntentFilter filter = new IntentFilter("com.minevel.cymenia.RESET_SESSION");
        // On API 33 and later, the overload that takes an export flag is used and the receiver is
        // registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) application.registerReceiver(resetReceiver, filter, Context.RECEIVER_EXPORTED);
        else application.registerReceiver(resetReceiver, filter);
    }

    /**
     * Starts logging a native screen (an Activity or Fragment) with or without its scrollable view.
     * A native screen has no page to send init data, so the attributes' screen types stand in for
     * the page types: the screen view is tracked, and the socket is reconnected so that onConnected
     * sends init data built from the fields. The scrollable view's scrolling becomes SCROLL events,
     * the screen gets a VISIBLE event, and the batch is flushed on a timer. Event sizes and offsets
     * are in pixels; scaleX/scaleY are the pixels per dp.
     */
    public final void startLoggingView(TrackedTarget target, View view, ViewAttributes attributes) {
        // The target's hash is stored so that sendInitData can tell whether a stored session id
        // belongs to this target.
        if (this.dataCollectionEnabled) {
            int targetHash = target.hashCode();
            Logger.Companion.log("start logging: %b, %d, %s, %s, %s", this.socket.isConnected(), targetHash, target, view, attributes);
            this.currentTarget = target;
            this.cacheStorage.putIntWithExpiry("cymeNiaCurrentPage", targetHash);
            // Clearing page data makes sendInitData build InitData from pageTypes, optIn and the
            // scales set next.
            this.initData = null;
            this.replyCallback = null;
            this.pageTypes = attributes.getScreenTypes();
            DisplayMetrics metrics = this.application.getResources().getDisplayMetrics();
            this.scaleX = metrics.density;
            this.scaleY = metrics.density;
            sendScreenViewed(this.pageTypes);
            // Any earlier scroll tracking is removed before this view is followed.
            startScrollTracking(view);
            this.behaviorLogger.recordVisibility(VisibilityState.VISIBLE);
            this.behaviorLogger.startFlushTimer();
            // Forces a fresh connect, whose onConnected sends init data with these page types.
            this.socket.disconnect();
            this.socket.connect(listener);
            return;
        }
        Logger.Companion.log("start logging but data collection not enabled");
    }

    /**
     * Follows the view's own scroll position (getScrollX/getScrollY, as ScrollView,
     * HorizontalScrollView and NestedScrollView keep it). The content is the view's only child when
     * it has exactly one, else the view itself. A null view clears the content to 0.
     */
    private void startScrollTracking(View view) {
        stopScrollTracking();
        if (view == null) {
            return;
        }
        final WeakReference<View> viewRef = new WeakReference<>(view);
        // Example: the view sits at scrollY 400 and scrollX 0, and another view in the window
        // scrolls. Both offsets still match, so nothing is recorded.
        ViewTreeObserver.OnScrollChangedListener scrollListener = () -> {
            View scrolled = viewRef.get();
            // The window's observer reports every scroll in it; only a change of this view counts.
            if (scrolled == null || !this.dataCollectionEnabled
                    || (scrolled.getScrollY() == this.behaviorLogger.contentOffset && scrolled.getScrollX() == this.scrollLeft)) {
                return;
            }
            this.scrollLeft = scrolled.getScrollX();
            View content = contentOf(scrolled);
            this.behaviorLogger.recordScroll(content.getWidth(), content.getHeight(), scrolled.getScrollY(), scrolled.getScrollX());
        };
        // Sets a baseline before the listener is attached: content size and the current vertical
        // offset go to the batcher, and the horizontal offset to scrollLeft.
        View content = contentOf(view);
        this.scrollLeft = view.getScrollX();
        this.behaviorLogger.setContent(content.getWidth(), content.getHeight(), view.getScrollY());
        // The listener is added to the observer the view has at this moment, and
        // stopScrollTracking later removes it from there.
        view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        this.scrollView = viewRef;
        this.scrollListener = scrollListener;
    }

    private void stopScrollTracking() {
        // Removal happens only while the observer is alive. Either way the fields are cleared and
        // the batcher's content is reset to zero.
        View view = this.scrollView != null ? this.scrollView.get() : null;
        if (view != null && this.scrollListener != null && view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().removeOnScrollChangedListener(this.scrollListener);
        }
        this.scrollView = null;
        this.scrollListener = null;
        this.behaviorLogger.setContent(0, 0, 0);
    }

    /**
     * Example: a ScrollView with one LinearLayout child returns that child. A ViewGroup with two
     * children, or a plain View, returns the view itself.
     */
    private static View contentOf(View view) {
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 1) {
            return ((ViewGroup) view).getChildAt(0);
        }
        return view;
    }

    /**
     * No page types are set here; they arrive through onPage once the bound page calls back.
     * Native scroll tracking is stopped because a WebView now holds the target.
     */
    public final void startLogging(TrackedTarget target, WebView webView) {
        if (!this.dataCollectionEnabled) {
            Logger.Companion.log("start logging but data collection not enabled");
            return;
        }
        int targetHash = target.hashCode();
        Logger.Companion.log("start logging: %b, %s, %d, %s, %s", this.socket.isConnected(), this.pageTypes, targetHash, target, webView);
        this.currentTarget = target;
        this.cacheStorage.putIntWithExpiry("cymeNiaCurrentPage", targetHash);
        stopScrollTracking();
        this.webViewBridge.bind(webView);
    }

    /**
     * Null item or coupon lists become empty arrays. org.json's put with a null value removes the
     * key, so a null id, name or currency leaves that key out.
     */
    public final void sendConversion(ConversionData conversion) throws JSONException {
        if (!this.dataCollectionEnabled) return;
        JSONArray itemsJson = new JSONArray();
        ArrayList<ConversionItem> conversionItems = conversion.getItems();
        if (conversionItems != null) {
            int size = conversionItems.size();
            int index = 0;
            while (index < size) {
                ConversionItem item = conversionItems.get(index);
                index++;
                itemsJson.put(new JSONObject().put("id", item.getId()).put("name", item.getName()).put("url", item.getUrl()).put("price", item.getPrice()).put("count", item.getCount()));
            }
        }
        JSONArray couponCodesJson = new JSONArray();
        ArrayList<String> conversionCouponCodes = conversion.getCouponCodes();
        if (conversionCouponCodes != null) {
            int size = conversionCouponCodes.size();
            int index = 0;
            while (index < size) {
                String couponCode = conversionCouponCodes.get(index);
                index++;
                couponCodesJson.put(couponCode);
            }
        }
        JSONObject jsonObject = new JSONObject().put("id", conversion.getId()).put("name", conversion.getName()).put("coupon_codes", couponCodesJson).put("item_count", conversion.getItemCount()).put("price", conversion.getPrice()).put("currency", conversion.getCurrency()).put("items", itemsJson);

        this.socket.setConversion(jsonObject);
    }

    /**
     * A null list sends nothing. Example: types A and B become {"screen_types":["A","B"]} via
     * toString, followed by a flush. A JSONException or a non-ScreenType element is rethrown
     * unchecked through sneakyThrow.
     */
    public final void sendScreenViewed(ArrayList screenTypes) {
        try {
            if (screenTypes != null) {
                // The size only sets the initial capacity, falling back to 10 for a
                // non-Collection.
                Collection collection = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(screenTypes, 10));
                int size = screenTypes.size();
                int index = 0;
                while (index < size) {
                    Object next = screenTypes.get(index);
                    index++;
                    collection.add(((ScreenType) next).toString());
                }
                MinevelSdk.shared.trackEvent("mobile_screen_viewed", new JSONObject().put("screen_types", new JSONArray(collection)));
                MinevelSdk.shared.flush();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Only DidAddToCart emits anything. Actions are ignored while no target is set, and the
     * data-collection flag is not checked here.
     */
    public final void onAction(ActionType action) {
        if (this.currentTarget == null) {
            return;
        }
        switch (action) {
            case DidAddToCart:
                this.socket.emit("cart_button_click", null, null);
                break;
            default:
                break;
        }
    }

    /**
     * Persists the flag for a year and passes it to the lifecycle observer. It needs cacheStorage
     * and socketHandler from configure.
     */
    public final void setDataCollection(boolean optIn) {
        this.dataCollectionEnabled = optIn;
        this.optIn = optIn;
        // 31536000 seconds: one year
        this.cacheStorage.putBoolean("aprDataCollection", optIn, 31536000);
        this.socketHandler.setDataCollectionEnabled(optIn);
    }

    /**
     * A missing stored value counts as enabled.
     */
    public final boolean loadDataCollection() {
        Boolean stored = this.cacheStorage.getBoolean("aprDataCollection");
        if (stored != null) return stored;
        return true;
    }

    public final void clearCache() {
        this.cacheStorage.clearDealIds();
    }

    /**
     * The session id is reused only when the stored current-page hash equals this target's hash.
     * For example, stored 12345 with target hash 12345 sends the stored sid, while a missing entry
     * or 678 sends null.
     */
    public final void sendInitData() {
        TrackedTarget target = this.currentTarget;
        if (target == null) return;
        String uuid = this.cacheStorage.getString("cymeNiaUuid");
        String usid = this.cacheStorage.getString("cymeNiaUsid");
        int targetHash = target.hashCode();
        Integer currentPage = this.cacheStorage.getInt("cymeNiaCurrentPage");
        String sid;
        if (currentPage == null || targetHash != currentPage.intValue()) {
            sid = null;
        } else {
            // The session id only applies to the page it was issued for
            sid = this.cacheStorage.getString("cymeNiaSid");
        }
        // Init data from a page is reused with its three ids overwritten; without it, one is built
        // from fields.
        InitData data = this.initData;
        if (data != null) {
            data.setUuid(uuid);

            data.setUsid(usid);

            data.setSid(sid);
        } else {
            data = new InitData(uuid, usid, sid, this.pageTypes, this.optIn, this.scaleX, this.scaleY);
        }
        Logger.Companion.log("send init data: %s", data);
        this.socket.init(data, listener);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so this unchecked cast passes and
        // the original Throwable propagates unchanged. The method never returns normally.
        throw (T) thrown;
    }
}
