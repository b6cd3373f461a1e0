/*
 * Hosts one in-app campaign as a full-screen RelativeLayout that stacks a dimming overlay, the
 * campaign's HTML WebView, a close button and a BadgeContainer, and moves between a collapsed
 * state showing the badge and an expanded state showing the web content. A single InAppWebView
 * lives in the static weak reference sharedWebViewRef; the constructor reuses it when it already
 * holds the same campaign content and otherwise replaces it, and JsBridge finds the current owner
 * through that WebView's parent. When the page has finished loading, onContentLoaded collapses the
 * view and reports onShown. Badge clicks, overlay clicks, the close button and page actions then
 * flip expanded through toggleExpanded, which either animates through handleToggle or switches
 * visibility at once through switchVisibility. JavaScript bridge calls are posted back to the view
 * before any view work is done.
 */
package app.gif;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.WindowInsetsController;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.coordinator.InAppManager;
import app.inapp.util.EventTracker;
import app.inapp.util.RuleException;
import app.log.Logger;

import com.minevel.aiqua.sdk.inapp.ui.CloseButton;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.inapp.model.Campaign;

import org.json.JSONException;

import app.R;

public final class InAppView extends RelativeLayout {
    // One WebView is shared between layouts so that already loaded content can be reused.
    public static WeakReference<InAppWebView> sharedWebViewRef;
    public static final Companion Companion = new Companion(null);
    /**
     * Set by the first destroy call so later calls return at once.
     */
    public boolean destroyed;
    public final Campaign campaign;
    public final InAppActionListener actionListener;
    /**
     * Handed to toggleExpanded by collapse: true gives the animated handleToggle path, false the
     * instant switchVisibility path.
     */
    public final boolean closeOnHide;
    public final boolean insetsDisabled;
    public final BadgeContainer badge;
    public final View overlay;
    public final CloseButton closeButton;
    /**
     * Flipped before any visibility change, so the click handlers and JsBridge read it to ignore
     * actions while collapsed.
     */
    public boolean expanded;
    /**
     * Kept as a field so the exact instance added in onAttachedToWindow can be removed in
     * onDetachedFromWindow.
     */
    public final WindowInsetsController.OnControllableInsetsChangedListener insetsListener;
    public final Runnable onContentReady;

    /**
     * The listener passed in is used without null checks by the badge callbacks, onContentLoaded
     * and the close paths, so it must not be null.
     */
    public InAppView(Context context, Campaign campaign, InAppActionListener customInAppActionListener, boolean closeOnHide, boolean insetsDisabled) throws RuleException {
        super(context);
        this.campaign = campaign;
        actionListener = customInAppActionListener;
        this.closeOnHide = closeOnHide;
        this.insetsDisabled = insetsDisabled;
        // Badge events for shown, closed and error go straight to actionListener; a badge click
        // expands the content with animation.
        badge = new BadgeContainer(context, campaign, new InAppManager.DisplayListener() {
            @Override
            public void onDisplayed() {
                actionListener.onShown();
            }

            @Override
            public void onClosed(InAppManager.ErrorCode code, Map extraData) {
                actionListener.onClosed(code, extraData);
            }

            @Override
            public void onClicked() {
                toggleExpanded(true);
            }

            @Override
            public void onError(Throwable error) {
                actionListener.onError(error);
            }
        }, false, insetsDisabled);
        overlay = new View(context);
        closeButton = new CloseButton(context);
        // Starts from the campaign, but collapse() runs once content is ready and toggles an
        // expanded view again, so an expanded campaign still ends up with its content shown.
        expanded = campaign.isExpanded();
        insetsListener = (controller, typeMask) -> onInsetsChanged(this, context, controller, typeMask);
        onContentReady = () -> onContentLoaded(this);
        setId(R.id.inAppLayout);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        overlay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        overlay.setOnClickListener(view -> onOverlayClicked(this, view));
        setClipToPadding(false);
        // Alpha 128 out of 255 gives roughly half-opaque black behind the content; a transparent
        // overlay still receives the click listener set above.
        if (campaign.hasOverlay()) {
            overlay.setBackgroundColor(Color.BLACK);
            overlay.getBackground().setAlpha(128);
        } else {
            overlay.setBackgroundColor(Color.TRANSPARENT);
        }
        // With no live shared WebView a new one is made. A live one is first removed from its
        // previous parent, since a view can have only one parent. It is then kept if
        // Campaign.isSameContent matches its content, and otherwise destroyed and replaced.
        Reference<InAppWebView> reference = sharedWebViewRef;
        ViewGroup parentGroup = null;
        InAppWebView webView;
        if (reference != null) {
            webView = reference.get();
        } else {
            webView = null;
        }
        boolean shouldLoadContent = true;
        if (webView == null) {
            Logger.instance.debug("init (new): %s, %s", campaign, context);
            // Built on a MutableContextWrapper around the application context so
            // updateWebViewContext can later swap in this view's context; mask 6 sets bits 2 and
            // 4, so attributeSet defaults to null and defStyleAttr to 0.
            webView = new InAppWebView(new MutableContextWrapper(context.getApplicationContext()), null, 0, 6, null);
            // The name must match the aiqMobileSdk object that the click script injected by
            // InAppWebView calls.
            webView.addJavascriptInterface(new JsBridge(), "aiqMobileSdk");
            sharedWebViewRef = new WeakReference<>(webView);
        } else {
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                parentGroup = (ViewGroup) parent;
            }
            if (parentGroup != null) {
                parentGroup.removeView(webView);
            }
            if (Campaign.isSameContent(campaign, webView.getInAppContent())) {
                Logger.instance.debug("init (reuse): %b, %s, %s", webView.getOnPageFinished(), campaign, context);
                shouldLoadContent = false;
            } else {
                Logger.instance.debug("init (remove and new): %s, %s", campaign, context);
                webView.destroy();
                webView = new InAppWebView(new MutableContextWrapper(context.getApplicationContext()), null, 0, 6, null);
                webView.addJavascriptInterface(new JsBridge(), "aiqMobileSdk");
                sharedWebViewRef = new WeakReference<>(webView);
            }
        }
        // The web content fills the width minus outerMargin on every side, takes the height of its
        // content and is centred in this layout.
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) context.getResources().getDimension(R.dimen.outerMargin);
        webViewParams.setMargins(margin, margin, margin, margin);
        webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        webView.setLayoutParams(webViewParams);
        closeButton.setId(R.id.closeButton);
        closeButton.setDrawable(false);
        closeButton.setOnClickListener(view -> onCloseButtonClicked(this, view));
        int closeButtonSize = (int) new InAppDimens(context).getCloseButtonSize();
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(closeButtonSize, closeButtonSize);
        // The close button is aligned by id to the WebView's top-end corner and inset by
        // closeButtonOffset from the top and the end.
        closeButtonParams.addRule(RelativeLayout.ALIGN_TOP, webView.getId());
        closeButtonParams.addRule(RelativeLayout.ALIGN_END, webView.getId());
        int buttonMargin = (int) context.getResources().getDimension(R.dimen.closeButtonOffset);
        closeButtonParams.setMargins(0, buttonMargin, buttonMargin, 0);
        closeButton.setLayoutParams(closeButtonParams);
        // Add order sets drawing order: overlay at the back, then WebView, then close button, with
        // the full-size badge container on top.
        addView(overlay);
        addView(webView);
        addView(closeButton);
        addView(badge, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Every child starts GONE; collapse(), run once content is ready, decides what becomes
        // visible.
        closeButton.setVisibility(GONE);
        overlay.setVisibility(GONE);
        webView.setVisibility(GONE);
        badge.setVisibility(GONE);
        // A new or replaced WebView loads the HTML and runs onContentReady when the page finishes.
        // A reused one runs it here only if its page had already finished; if it is still loading,
        // nothing is run.
        if (shouldLoadContent) {
            webView.loadContent(campaign, onContentReady);
            return;
        }
        if (webView.getOnPageFinished()) {
            onContentReady.run();
        }
    }

    /**
     * Reapplies the root view's insets to the shared WebView whenever controllable insets change;
     * skipped if the WebView has been collected or no root view exists.
     */
    public static final void onInsetsChanged(InAppView inAppView, Context context, WindowInsetsController controller, int typeMask) {
        Reference<InAppWebView> reference = sharedWebViewRef;
        InAppWebView webView;
        if (reference != null) {
            webView = reference.get();
        } else {
            webView = null;
        }
        if (inAppView.getRootView() != null && webView != null) {
            EventTracker.applyInsets(inAppView.getRootView(), webView, context);
        }
    }

    /**
     * Overlay taps only ever collapse the content; while collapsed they are logged and ignored.
     */
    public static final void onOverlayClicked(InAppView inAppView, View view) {
        if (inAppView.expanded) {
            Logger.instance.debug("close (overlay clicked)");
            inAppView.toggleExpanded(true);
            return;
        }
        Logger.instance.debug("close (overlay clicked) but collapsed");
    }

    /**
     * End action of the hide animation: once the fade has completed, the WebView and overlay are
     * removed from layout and the badge is shown again.
     */
    public static final void onHideEnd(InAppWebView webView, InAppView inAppView) {
        webView.setVisibility(GONE);
        inAppView.overlay.setVisibility(GONE);
        inAppView.badge.setVisibility(VISIBLE);
    }

    /**
     * Follows the same rule as overlay taps: it closes only while expanded.
     */
    public static final void onCloseButtonClicked(InAppView inAppView, View view) {
        if (inAppView.expanded) {
            Logger.instance.debug("close (close button clicked)");
            inAppView.toggleExpanded(true);
            return;
        }
        Logger.instance.debug("close (close button clicked) but collapsed");
    }

    /**
     * Start action of the hide animation: the close button disappears at once while the overlay
     * fades over 300 ms, a little longer than the 250 ms fade of the WebView.
     */
    public static final void onHideStart(InAppView inAppView) {
        inAppView.closeButton.setVisibility(GONE);
        ViewPropertyAnimator animator = inAppView.overlay.animate();
        animator.setDuration(300L);
        animator.alpha(0.0F);
        animator.start();
    }

    /**
     * Start action of the show animation: the badge is hidden and the overlay fades in over 250
     * ms. If the campaign has a close button, it is set to alpha 0 and alphaBy(1) raises it to
     * full opacity over the same time.
     */
    public static final void onShowStart(InAppView inAppView) {
        inAppView.badge.setVisibility(GONE);
        ViewPropertyAnimator animator = inAppView.overlay.animate();
        animator.setDuration(250L);
        animator.alpha(1.0F);
        animator.start();
        if (inAppView.campaign.hasCloseButton()) {
            View closeButton = inAppView.closeButton;
            closeButton.setAlpha(0.0F);
            closeButton.setVisibility(VISIBLE);
            ViewPropertyAnimator closeAnimator = inAppView.closeButton.animate();
            closeAnimator.setDuration(250L);
            closeAnimator.alphaBy(1.0F);
        }
    }

    // Points the shared WebView's context at the context of the layout it is attached to.
    public static final void updateWebViewContext(InAppView inAppView) {
        // Runs only while attached; the swap is skipped if the shared WebView is gone or its
        // context is not a MutableContextWrapper.
        if (inAppView.isAttachedToWindow()) {
            Reference<InAppWebView> reference = sharedWebViewRef;
            MutableContextWrapper wrapper = null;
            InAppWebView webView;
            Context context;
            if (reference != null && (webView = reference.get()) != null) {
                context = webView.getContext();
            } else {
                context = null;
            }
            if (context instanceof MutableContextWrapper) {
                wrapper = (MutableContextWrapper) context;
            }
            if (wrapper != null) {
                wrapper.setBaseContext(inAppView.getContext());
            }
        }
    }

    /**
     * Run when the page has finished loading: collapse() settles what is visible first, then the
     * listener hears onShown.
     */
    public static final void onContentLoaded(InAppView inAppView) {
        inAppView.collapse();
        inAppView.actionListener.onShown();
    }

    /**
     * Instant counterpart of handleToggle. It decides from the WebView's current visibility rather
     * than from expanded, so it flips whatever is currently shown. An INVISIBLE WebView matches
     * neither branch and nothing changes.
     */
    public final void switchVisibility() {
        Reference<InAppWebView> reference = sharedWebViewRef;
        if (reference != null) {
            InAppWebView webView = reference.get();
            if (webView != null) {
                if (webView.getVisibility() == VISIBLE) {
                    webView.setVisibility(GONE);
                    overlay.setVisibility(GONE);
                    closeButton.setVisibility(GONE);
                    badge.setVisibility(VISIBLE);
                    return;
                }
                if (webView.getVisibility() == GONE) {
                    badge.setVisibility(GONE);
                    overlay.setVisibility(VISIBLE);
                    webView.setVisibility(VISIBLE);
                    if (campaign.hasCloseButton()) {
                        closeButton.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }

    public final BadgeContainer getBadge() {
        return badge;
    }

    public final boolean getExpanded() {
        return expanded;
    }

    /**
     * Taken from the badge container, so its value follows the badge's own layout.
     */
    public final int getTopMargin() {
        return badge.getTopMargin();
    }

    /**
     * expanded flips before any visibility work; closeOnHide true animates through handleToggle,
     * false switches at once.
     */
    public final void toggleExpanded(boolean closeOnHide) {
        expanded = !expanded;
        if (closeOnHide) {
            handleToggle();
            return;
        }
        switchVisibility();
    }

    /**
     * The context swap is posted so it runs after attachment has finished. On API 35 and later,
     * unless insets were disabled, the insets listener is registered on the root view's
     * controller.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(() -> updateWebViewContext(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && !insetsDisabled) {
            View rootView = getRootView();
            if (rootView != null) {
                WindowInsetsController windowInsetsController = rootView.getWindowInsetsController();
                if (windowInsetsController != null) {
                    windowInsetsController.addOnControllableInsetsChangedListener(insetsListener);
                }
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && !insetsDisabled) {
            View rootView = getRootView();
            if (rootView != null) {
                WindowInsetsController windowInsetsController = rootView.getWindowInsetsController();
                if (windowInsetsController != null) {
                    windowInsetsController.removeOnControllableInsetsChangedListener(insetsListener);
                }
            }
        }
    }

    /**
     * Fades the WebView from alpha 1 to 0 over 250 ms; the start and end actions handle the close
     * button, overlay and badge. Does nothing if the shared WebView has been collected.
     */
    public final void animateHide() {
        Reference<InAppWebView> reference = sharedWebViewRef;
        if (reference != null) {
            InAppWebView webView = reference.get();
            if (webView != null) {
                webView.setAlpha(1.0F);
                ViewPropertyAnimator animator = webView.animate();
                animator.alpha(0.0F);
                animator.setDuration(250L);
                animator.setInterpolator(new DecelerateInterpolator(1.0F));
                animator.withStartAction(() -> onHideStart(this));
                animator.withEndAction(() -> onHideEnd(webView, this));
                animator.start();
            }
        }
    }

    /**
     * Overlay and WebView become visible at alpha 0 before the WebView fades to 1, so they do not
     * flash at full opacity first.
     */
    public final void animateShow() {
        Reference<InAppWebView> reference = sharedWebViewRef;
        if (reference != null) {
            InAppWebView webView = reference.get();
            if (webView != null) {
                overlay.setVisibility(VISIBLE);
                overlay.setAlpha(0.0F);
                webView.setVisibility(VISIBLE);
                webView.setAlpha(0.0F);
                ViewPropertyAnimator animator = webView.animate();
                animator.alpha(1.0F);
                animator.setDuration(250L);
                animator.setInterpolator(new DecelerateInterpolator(1.0F));
                animator.withStartAction(() -> onShowStart(this));
                animator.start();
            }
        }
    }

    /**
     * Animated toggle keyed on the WebView's visibility. VISIBLE tracks "close" and hides the
     * content; if the campaign both closes on action and closes on collapse, onClosed is also
     * reported with a null code and null extra data (mask 3). GONE tracks "open" and shows the
     * content.
     */
    public final void handleToggle() {
        Reference<InAppWebView> reference = sharedWebViewRef;
        if (reference != null) {
            InAppWebView webView = reference.get();
            if (webView != null) {
                if (webView.getVisibility() == VISIBLE) {
                    EventTracker.trackToggle(getContext(), campaign.getNotificationId(), "close");
                    animateHide();
                    if (campaign.isCloseOnAction() && campaign.isCloseOnCollapse()) {
                        InAppActionListener.DefaultImpls.onClosedWithDefaults(actionListener, null, null, 3, null);
                        return;
                    }
                } else if (webView.getVisibility() == GONE) {
                    EventTracker.trackToggle(getContext(), campaign.getNotificationId(), "open");
                    animateShow();
                }
            }
        }
    }

    /**
     * Runs at most once per view. The shared WebView is destroyed only when its parent is this
     * view; a WebView that is detached or inside another parent is left alone. If no live WebView
     * remains, only the reference is cleared. The finally block clears sharedWebViewRef even if
     * destroy throws, so the next InAppView builds a new WebView.
     */
    public final void destroy() {
        if (!destroyed) {
            destroyed = true;
            // A newer view that took the shared web view over keeps it and the reference.
            InAppWebView shared = sharedWebViewRef != null ? sharedWebViewRef.get() : null;
            if (shared != null && shared.getParent() != this) {
                return;
            }
            try {
                Reference<InAppWebView> reference = sharedWebViewRef;
                if (reference != null) {
                    InAppWebView webView = reference.get();
                    if (webView != null) {
                        webView.destroy();
                    }
                }
                Logger.instance.debug("destroy");
            } catch (Throwable e) {
                Logger.instance.error(e, "destroy failed");
            } finally {
                sharedWebViewRef = null;
            }
        }
    }

    /**
     * Shows the badge; when expanded, resets the state and toggles it again.
     */
    public final void collapse() {
        badge.setVisibility(VISIBLE);
        // expanded is cleared before toggleExpanded flips it back, so an expanded view ends shown:
        // true becomes false, the toggle makes it true again, and the GONE WebView is made
        // visible.
        if (expanded) {
            expanded = false;
            toggleExpanded(closeOnHide);
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {}
    }

    /**
     * Callbacks to the owner: onShown after content loads or the badge displays, onClosed when the
     * campaign should go away, onActionTriggered after a permanent close, and onError from the
     * badge.
     */
    public interface InAppActionListener {
        void onShown();

        void onClosed(InAppManager.ErrorCode code, Map<String, Object> extraData);

        void onActionTriggered();

        void onError(Throwable error);

        abstract class DefaultImpls {
            // Calls onClosed with the arguments whose bit is set in mask replaced by null.
            public static void onClosedWithDefaults(InAppActionListener listener, InAppManager.ErrorCode code, Map extraData, int mask, Object marker) {
                // Only a null marker is accepted; both callers in this view pass mask 3, so code
                // and extraData both arrive as null.
                if (marker != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onClosed");
                }
                listener.onClosed((mask & 1) != 0 ? null : code, (mask & 2) != 0 ? null : extraData);
            }
        }
    }

    /**
     * Receives click data from the injected page script and applies it to whichever InAppView
     * currently holds the shared WebView.
     */
    public static final class JsBridge {
        /**
         * Ignored while collapsed. A close flag, a non-empty deep link or a permanent close
         * collapses the content with animation. The deep link is then stored on the campaign and a
         * campaign event is tracked.
         */
        public static final void dispatchAction(InAppView inAppView, boolean close, String deepLink, boolean closePermanent, String eventName) {
            if (inAppView.getExpanded()) {
                try {
                    if (close | deepLink.length() > 0 | closePermanent) {
                        inAppView.toggleExpanded(true);
                    }
                    if (eventName.length() > 0) {
                        EventTracker.logEvent(inAppView.getContext(), eventName, inAppView.campaign.getNotificationId());
                    }
                    // onClosed is reported here for a permanent close, or for a deep link when the
                    // campaign closes on action but not on collapse; a campaign that closes on
                    // both is reported by handleToggle during the collapse above.
                    if ((deepLink.length() > 0 && inAppView.campaign.isCloseOnAction() && !inAppView.campaign.isCloseOnCollapse()) | closePermanent) {
                        InAppActionListener.DefaultImpls.onClosedWithDefaults(inAppView.actionListener, null, null, 3, null);
                    }
                    // A permanent close marks the campaign closed forever and notifies
                    // onActionTriggered.
                    if (closePermanent) {
                        inAppView.campaign.setCloseForever(true);
                        inAppView.actionListener.onActionTriggered();
                    }
                    inAppView.campaign.setDeepLink(deepLink);
                    EventTracker.trackCampaignEvent(inAppView.getContext(), inAppView.campaign);
                    return;
                } catch (JSONException e) {
                    Logger.instance.warn(e, "Send custom inApp data exception");
                    return;
                }
            }
            Logger.instance.debug("action button clicked but collapsed");
        }

        @JavascriptInterface
        public final void sendData(String deepLink, String eventName, boolean close, boolean closePermanent) {
            Reference<InAppWebView> reference = sharedWebViewRef;
            InAppView inAppView = null;
            InAppWebView webView;
            ViewParent parent;
            if (reference != null && (webView = reference.get()) != null) {
                parent = webView.getParent();
            } else {
                parent = null;
            }
            if (parent instanceof InAppView) {
                inAppView = (InAppView) parent;
            }
            if (inAppView == null) {
                return;
            }
            InAppView target = inAppView;
            target.post(() -> dispatchAction(target, close, deepLink, closePermanent, eventName));
        }
    }
}
