/*
 * Shows a campaign as a collapsed badge that expands into a full-screen web view over a backdrop.
 * A single InAppWebView2 is shared by every layout through the static weak reference. Each new
 * layout reuses it when the campaign content matches, or destroys it and builds a new one, then
 * moves it under itself. Script calls arrive through JsBridge, which finds whichever layout
 * currently parents the shared view and shows the badge, reports setup, collapses or runs actions
 * there. Expanding and collapsing pick their direction from the web view's visibility, while the
 * expanded flag gates the bridge handlers.
 */
package app.gif;

import app.coordinator.InAppManager.DisplayListener;
import app.coordinator.InAppManager.ErrorCode;
import app.coordinator.SdkHelper;
import app.inapp.model.Campaign;
import app.inapp.model.CreativeContent;
import app.inapp.model.CreativeTemplate;
import app.inapp.util.EventTracker;
import app.inapp.util.RuleException;
import app.cache.ImageLoader;
import app.log.Logger;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.WindowInsetsController;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public final class InAppLayout extends RelativeLayout {

    /**
     * Holds the one web view shared by all layouts. Each read goes through get() and returns early
     * on null, and destroy sets it back to null so the next layout builds a fresh view.
     */
    public static WeakReference sharedWebViewRef = null;

    public static final Companion Companion = new Companion();

    /**
     * Sits between the badge and the web view in z-order. It is half-opaque black when the
     * campaign has an overlay and transparent otherwise.
     */
    public final View backdrop;

    public final Campaign campaign;

    public final DisplayListener actionListener;

    /**
     * Shown while collapsed. Its click callback calls toggleExpanded(true), so a tap opens the
     * campaign with tracking and animation.
     */
    public final BadgeContainer badge;

    /**
     * Passed to toggleExpanded by showBadge when the campaign starts expanded. With true, the
     * first opening goes through handleClose, which tracks it and animates. With false, it goes
     * through switchViews, which swaps instantly and tracks nothing.
     */
    public final boolean autoCollapse;

    /**
     * With true, no inset listener is added or removed on attach or detach. It is also handed to
     * the badge.
     */
    public final boolean ignoreInsets;

    /**
     * Flipped by toggleExpanded before any view changes. The bridge's close and action handlers do
     * nothing unless it is true.
     */
    public boolean expanded;

    /**
     * Makes the body of destroy run at most once per layout.
     */
    public boolean destroyed;

    /**
     * Reapplies insets to whatever view the shared reference holds at that moment. It is
     * registered only on API 35+ when ignoreInsets is false.
     */
    public final WindowInsetsController.OnControllableInsetsChangedListener insetsListener;

    public InAppLayout(
        final Context context,
        final Campaign campaign,
        final DisplayListener actionListener,
        final boolean autoCollapse,
        final boolean ignoreInsets
    ) throws RuleException {
        super(context);

        this.campaign = campaign;
        this.actionListener = actionListener;
        this.autoCollapse = autoCollapse;
        this.ignoreInsets = ignoreInsets;

        // Create the badge shown while the campaign is collapsed.

        this.badge = new BadgeContainer(context, campaign, new DisplayListener() {
            @Override
            public void onDisplayed() {
                actionListener.onDisplayed();
            }

            // The badge's close data map is dropped, and only the code is forwarded.
            @Override
            public void onClosed(ErrorCode code, Map data) {
                actionListener.onClosed(code, null);
            }

            @Override
            public void onClicked() {
                toggleExpanded(true);
            }

            @Override
            public void onError(Throwable throwable) {
                actionListener.onError(throwable);
            }
        }, false, ignoreInsets);

        // Only the starting state. Nothing is shown until showBadge runs, and that method clears
        // the flag and toggles it back on.
        this.expanded = campaign.isExpanded();

        // Create a backdrop that fills the screen.

        backdrop = new View(context);

        if (true == campaign.hasOverlay()) {
            backdrop.setBackgroundColor(Color.BLACK);
            // 128 out of 255 makes the black backdrop about half opaque.
            backdrop.getBackground().setAlpha(128);
        } else {
            backdrop.setBackgroundColor(Color.TRANSPARENT);
        }

        // Get or create an in-app web view.

        InAppWebView2 webView = (null == sharedWebViewRef) ?
            null : (InAppWebView2) sharedWebViewRef.get();

        // True when the view is new and must load the campaign. False when a reused view may
        // already hold the finished page.
        boolean created = false;

        if (null == webView) {
            // The shared view is null should be require re-init.

            Logger.Companion.debug("init (new): %s, %s, %s", campaign, actionListener, context);

            // The wrapper starts on the application context. onAttachedToWindow later swaps its
            // base to this layout's context. The page script reaches JsBridge under the name
            // "Android", which is also the name the injected setup script calls on failure.
            webView = new InAppWebView2(new MutableContextWrapper(context.getApplicationContext()), null, 0);
            webView.addJavascriptInterface(new JsBridge(), "Android");
            sharedWebViewRef = new WeakReference(webView);
            created = true;

        } else {
            // Remove the shared view from it's parent.
            // This view is needed to be move to the new parent.
            // We should only have 1 instance at all time.

            final ViewParent viewParent = webView.getParent();
            // A view with a parent cannot be added to another ViewGroup; addView would throw. So
            // the shared view is detached from the previous layout first.
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(webView);
            }

            // Matching content keeps the page that is already loaded. Otherwise the old view is
            // destroyed and replaced.
            if (true == Campaign.isSameContent(campaign, webView.getInAppContent())) {
                // We should reuse the shared view.

                Logger.Companion.debug("init (reuse): %b, %s, %s, %s",
                    webView.getOnPageFinished(),
                    campaign,
                    actionListener,
                    context
                );
            } else {
                // We should destroy and re-init the shared view.

                Logger.Companion.debug("init (remove and new): %s, %s, %s", campaign, actionListener, context);

                // The old view is destroyed before the reference is pointed at its replacement, so
                // no other layout can still pick it up.
                webView.destroy();

                webView = new InAppWebView2(new MutableContextWrapper(context.getApplicationContext()), null, 0);
                webView.addJavascriptInterface(new JsBridge(), "Android");
                sharedWebViewRef = new WeakReference(webView);
                created = true;
            }
        }

        // Add order sets the z-order: badge at the bottom, backdrop above it, web view on top.
        this.addView(badge, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(backdrop, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // All three children start hidden. The badge appears only through showBadge once the page
        // is ready.
        this.badge.setVisibility(View.GONE);

        this.backdrop.setVisibility(View.GONE);

        webView.setVisibility(View.GONE);

        // Load or try to show the shared view immediately.

        if (created) {
            // A new view loads the creative here. Showing the badge and reporting the display then
            // wait for the bridge's onPageLoaded and onSetupCreativeCompleted. A reused view whose
            // page has not finished does neither here.
            webView.load(
                campaign
            );
        } else if (true == webView.getOnPageFinished()) {
            // The reused page is already finished, so the badge is queued and the display is
            // reported at once. The post lets showBadge run after the constructor has returned.
            postShowBadge();
            notifySetupComplete();
        }

        this.insetsListener = (controller, typeMask) -> {
            final InAppWebView2 sharedView = (null == sharedWebViewRef) ?
                null : (InAppWebView2) sharedWebViewRef.get();

            // Both the root view and the shared view are needed to apply insets; if either is
            // missing, the change is ignored.
            if (null != this.getRootView() && null != sharedView) {
                EventTracker.applyInsets(this.getRootView(), sharedView, context);
            }
        };
    }

    public final BadgeContainer getBadge() {
        return this.badge;
    }

    public final boolean getExpanded() {
        return this.expanded;
    }

    /**
     * Delegates to the badge's own margin.
     */
    public final int getTopMargin() {
        return this.badge.getTopMargin();
    }

    /**
     * Flips the flag first, then acts on the views. Example: expanded is false and the web view is
     * GONE. toggleExpanded(true) sets expanded to true, and handleClose sees GONE, tracks "open"
     * and calls expandFromBadge. With false, switchViews swaps visibility with no tracking or
     * animation.
     */
    public final void toggleExpanded(
            final boolean updateState
    ) {
        this.expanded = !this.expanded;

        if (true == updateState) {
            handleClose();
        } else {
            switchViews();
        }
    }

    /**
     * The web view fades from 1 to 0 over 250 ms with an accelerating curve, while the backdrop
     * fades out over 300 ms. When the web view's fade ends, the badge appears and the other two
     * views go GONE. The backdrop is left at alpha 0, which expandFromBadge resets anyway.
     */
    public final void collapseToBadge() {
        final InAppWebView2 webView = (null == sharedWebViewRef) ?
            null : (InAppWebView2) sharedWebViewRef.get();
        if (null == webView) {
            return;
        }

        // Hide the badge, show the backdrop and the web view at full alpha before fading out.

        this.badge.setVisibility(View.GONE);

        this.backdrop.setVisibility(View.VISIBLE);

        webView.setVisibility(View.VISIBLE);

        webView.setAlpha(1f);

        final ViewPropertyAnimator animator = webView.animate();

        animator.alpha(0f);
        animator.setDuration(250);
        animator.setInterpolator(new AccelerateInterpolator(1f));
        // Starting the backdrop fade in the start action keeps the two fades in step from the
        // first frame.
        animator.withStartAction(() -> {
            final ViewPropertyAnimator bdAnimator = backdrop.animate();
            bdAnimator.setDuration(300);
            bdAnimator.alpha(0f);
            bdAnimator.start();
        });
        animator.withEndAction(() -> {
            this.badge.setVisibility(View.VISIBLE);

            this.backdrop.setVisibility(View.GONE);

            // The reference is read again because it may have been cleared during the 250 ms fade.
            final InAppWebView2 sharedView = (null == sharedWebViewRef) ?
                null : (InAppWebView2) sharedWebViewRef.get();
            if (null == sharedView) {
                return;
            }

            sharedView.setVisibility(View.GONE);
        });

        animator.start();
    }

    /**
     * The reverse of collapseToBadge. The badge hides at once, then the web view and the backdrop
     * both go from alpha 0 to 1 over 250 ms, with a decelerating curve on the web view.
     */
    public final void expandFromBadge() {
        final InAppWebView2 webView = (null == sharedWebViewRef) ?
                null : (InAppWebView2) sharedWebViewRef.get();
        if (null == webView) {
            return;
        }

        // Hide the badge immediately, show the backdrop but keep it alpha at 0 until the animation starts.

        this.badge.setVisibility(View.GONE);

        this.backdrop.setVisibility(View.VISIBLE);

        // Alpha has to reach 0 before the view becomes visible, or the backdrop would flash at
        // full strength before its fade starts.
        this.backdrop.setAlpha(0f);

        // Show the view immediately where alpha is at 0 until the animation starts.

        webView.setVisibility(View.VISIBLE);

        // collapseToBadge leaves the view at alpha 0, and so does this line. The fade below always
        // starts from a known value.
        webView.setAlpha(0f);

        final ViewPropertyAnimator animator = webView.animate();

        // Registered before start(), so the backdrop fade begins together with the web view's
        // fade.
        animator.withStartAction(() -> {
            final ViewPropertyAnimator bdAnimator = backdrop.animate();

            bdAnimator.setDuration(250);
            bdAnimator.alpha(1f);
            bdAnimator.start();
        });

        animator.alpha(1f);
        animator.setDuration(250);
        animator.setInterpolator(new DecelerateInterpolator(1f));

        animator.start();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Point the shared web view's context at this view's context on the next event loop.

        post(() -> {
            if (true == isAttachedToWindow()) {
                final InAppWebView2 webView = (null == sharedWebViewRef) ?
                    null : (InAppWebView2) sharedWebViewRef.get();
                final Context webContext = (null == webView) ? null : webView.getContext();
                if (webContext instanceof MutableContextWrapper) {
                    ((MutableContextWrapper) webContext).setBaseContext(this.getContext());
                }
            }
        });

        // Listen to inset changes on API 35+.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && false == this.ignoreInsets) {
            final View rootView = this.getRootView();
            if (null != rootView) {
                final WindowInsetsController controller = rootView.getWindowInsetsController();
                if (null != controller) {
                    // The same listener instance is removed in onDetachedFromWindow, so attach and
                    // detach stay paired.
                    controller.addOnControllableInsetsChangedListener(insetsListener);
                }
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stop listen to inset changes on API 35+.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && false == this.ignoreInsets) {
            final View rootView = this.getRootView();
            if (null != rootView) {
                final WindowInsetsController controller = rootView.getWindowInsetsController();
                if (null != controller) {
                    controller.removeOnControllableInsetsChangedListener(insetsListener);
                }
            }
        }
    }

    /**
     * The direction comes from the web view's visibility, not from the expanded flag. VISIBLE
     * tracks "close" and collapses. GONE tracks "open" and expands. INVISIBLE or a missing shared
     * view does nothing, though toggleExpanded has already flipped the flag.
     */
    public final void handleClose() {
        final InAppWebView2 webView = (null == sharedWebViewRef) ?
            null : (InAppWebView2) sharedWebViewRef.get();
        if (null == webView) {
            return;
        }

        if (View.VISIBLE == webView.getVisibility()) {
            EventTracker.trackToggle(this.getContext(), this.campaign.getNotificationId(), "close");

            collapseToBadge();

            if (true == this.campaign.isCloseOnCollapse()) {
                // This is reported as soon as the fade starts, not when it ends, and it carries no
                // error code.
                actionListener.onClosed(null, null);
            }
        } else if (View.GONE == webView.getVisibility()) {
            EventTracker.trackToggle(this.getContext(), this.campaign.getNotificationId(), "open");

            expandFromBadge();
        }
    }

    /**
     * Runs once. It destroys the view the shared reference currently holds, unless a newer layout
     * has taken that view over.
     */
    public final void destroy() {
        if (!destroyed) {
            destroyed = true;

            // A newer layout that took the shared view over keeps it and the reference.
            final Object shared = (null == sharedWebViewRef) ? null : sharedWebViewRef.get();
            // A newer layout that reused the view has moved it under itself, so this layout is no
            // longer its parent. Example: layout A is built, then B reuses the view. A.destroy
            // returns here and leaves the view and the reference to B. If the reference is already
            // empty, it falls through and just clears it.
            if (null != shared && this != ((View) shared).getParent()) {
                return;
            }

            try {
                if (null != sharedWebViewRef) {
                    final InAppWebView2 webView = (InAppWebView2) sharedWebViewRef.get();
                    if (null != webView) {
                        webView.destroy();
                    }
                }

                Logger.Companion.debug("destroy");
            } catch (Throwable e) {
                Logger.Companion.error(e, "destroy failed");
            } finally {
                // The reference is cleared even when destroy throws, so the next layout always
                // builds a new view.
                sharedWebViewRef = null;
            }
        }
    }

    public final void postShowBadge() {
        // Queued on the layout's thread; methods called from page script do not run on the UI
        // thread.
        post(this::showBadge);
    }

    /**
     * Reached from the constructor for a finished reused page and from the bridge for a new one.
     * It forwards to the listener's onDisplayed.
     */
    public final void notifySetupComplete() {
        Logger.Companion.debug("setup creative completed: %d", this.campaign.getNotificationId());

        actionListener.onDisplayed();
    }

    /**
     * Example: the campaign starts expanded. The flag is set to false and toggleExpanded flips it
     * back to true, opening the web view by the path autoCollapse selects. A campaign that starts
     * collapsed only shows the badge.
     */
    public final void showBadge() {
        badge.setVisibility(View.VISIBLE);

        if (true == expanded) {
            expanded = false;

            toggleExpanded(autoCollapse);
        }
    }

    /**
     * Instant counterpart of handleClose. It swaps the three views on the web view's visibility
     * and does no animation or tracking.
     */
    public final void switchViews() {
        final InAppWebView2 webView = (null == sharedWebViewRef) ?
            null : (InAppWebView2) sharedWebViewRef.get();
        if (null == webView) {
            return;
        }

        if (View.VISIBLE == webView.getVisibility()) {
            this.badge.setVisibility(View.VISIBLE);

            this.backdrop.setVisibility(View.GONE);

            webView.setVisibility(View.GONE);
        } else if (View.GONE == webView.getVisibility()) {
            this.badge.setVisibility(View.GONE);

            this.backdrop.setVisibility(View.VISIBLE);

            webView.setVisibility(View.VISIBLE);
        }
    }

    public static final class Companion {

        public Companion() {
        }

    }

    /**
     * Keeps no state of its own. Each call looks up the layout that currently parents the shared
     * view, so callbacks follow the view to the newest layout. When the view is detached or the
     * reference is cleared, calls do nothing or return null.
     */
    public static final class JsBridge {

        public final InAppLayout findInAppLayout() {
            final InAppWebView2 webView = (null == sharedWebViewRef) ?
                null : (InAppWebView2) sharedWebViewRef.get();
            final ViewParent parent = (null == webView) ? null : webView.getParent();
            return (parent instanceof InAppLayout) ?
                (InAppLayout) parent : null;
        }

        /**
         * Gives the page a file URI for an image, or null when there is no layout, the URL is
         * null, no file comes back or anything throws. downloadFile is called twice. The first
         * result is used only if the file exists; the second is used whenever it is not null.
         */
        @JavascriptInterface
        public final String getImageUrl(
                final String originalUrl
        ) {
            final InAppLayout inAppLayout = findInAppLayout();
            if (null == inAppLayout) {
                return null;
            }

            if (null == originalUrl) {
                return null;
            }

            try {
                // Return the cached file if it already exists.

                final File cachedFile = ImageLoader.loader.downloadFile(inAppLayout.getContext(), originalUrl);
                if (null != cachedFile && true == cachedFile.exists()) {
                    final String localUrl = Uri.fromFile(cachedFile).toString();

                    Logger.Companion.debug("getImageUrl (cached): %s -> %s", originalUrl, cachedFile);

                    return localUrl;
                }

                // Request the file again and return the first file once a file is given.

                final File downloadedFile = ImageLoader.loader.downloadFile(inAppLayout.getContext(), originalUrl);
                if (null != downloadedFile) {
                    Logger.Companion.debug("getImageUrl (downloaded): %s -> %s", originalUrl, downloadedFile);

                    return Uri.fromFile(downloadedFile).toString();
                }

                Logger.Companion.debug("getImageUrl (invalid): %s", originalUrl);
            } catch (Throwable e) {
                Logger.Companion.error(e, "getImageUrl failed: %s", originalUrl);
            }

            return null;
        }

        /**
         * index is zero-based into the template's action items, while tracking counts from one:
         * index 0 is tracked as 1. It is posted to the UI thread and does nothing while collapsed.
         * With an empty deep link, the only effect is the collapse at the end.
         */
        @JavascriptInterface
        public final void onActionButtonClicked(int index) {
            final InAppLayout inAppLayout = findInAppLayout();
            if (null == inAppLayout) {
                return;
            }

            inAppLayout.post(() -> {
                if (true == inAppLayout.getExpanded()) {
                    final CreativeContent creative = inAppLayout.campaign.getCreative();
                    final CreativeTemplate template = (null == creative) ?
                            null : creative.getTemplate();
                    final CreativeTemplate.ActionSet actionSet = (null == template) ?
                            null : template.getActionSet();

                    List actions = (null == actionSet) ?
                            null : actionSet.getItems();
                    if (null == actions) {
                        Logger.Companion.debug("action button clicked but no actions");

                        return;
                    } else {
                        Logger.Companion.debug("action button clicked: %s", actions.get(index));

                        final String deepLink = ((CreativeTemplate.ActionItem) actions.get(index)).getDeepLink();
                        final String name = ((CreativeTemplate.ActionItem) actions.get(index)).getName();

                        if (deepLink.length() > 0) {
                            // Get the custom data and convert to a bundle.

                            final CreativeContent payloadCreative = inAppLayout.campaign.getCreative();
                            final Map payload = (null == payloadCreative) ?
                                    null : payloadCreative.getQgPayload();

                            Bundle convertedPayload = null;
                            if (null != payload) {
                                try {
                                    // A payload that cannot be converted is logged and replaced by
                                    // a null bundle, so the deep link still opens.
                                    convertedPayload = SdkHelper.toBundle(payload);
                                } catch (IllegalArgumentException e) {
                                    Logger.Companion.warn(e, "Failed to convert qgPayload to bundle");
                                }
                            }

                            // Send tracker event for click and deeplink.

                            SdkHelper.saveLastClickNotification(inAppLayout.getContext(), inAppLayout.campaign.getNotificationId());
                            EventTracker.trackActionClick(inAppLayout.getContext(), inAppLayout.campaign.getNotificationId(), index + 1, name);
                            SdkHelper.openDeepLink(inAppLayout.getContext(), deepLink, convertedPayload);

                            // Example: closeOnAction and closeOnCollapse are both true. This
                            // branch is skipped, and the collapse below goes through handleClose,
                            // which reports the close once. With only closeOnAction true, the
                            // close is reported here instead.
                            if (true == inAppLayout.campaign.isCloseOnAction() &&
                                    false == inAppLayout.campaign.isCloseOnCollapse()) {
                                // Close the campaign here unless collapsing already closes it.

                                inAppLayout.toggleExpanded(true);
                                inAppLayout.actionListener.onClosed(null, null);

                                return;
                            }
                        }
                    }

                    // Reached after an action with no close, or after an empty deep link. It
                    // collapses with tracking, which also closes the campaign when closeOnCollapse
                    // is true.
                    inAppLayout.toggleExpanded(true);
                } else {
                    Logger.Companion.debug("action button clicked but collapsed");
                }
            });
        }

        @JavascriptInterface
        public final void onClose() {
            final InAppLayout inAppLayout = findInAppLayout();
            if (null == inAppLayout) {
                return;
            }

            // Posted to the UI thread like the action handler, and ignored when already collapsed.
            inAppLayout.post(() -> {
                if (true == inAppLayout.getExpanded()) {
                    Logger.Companion.debug("onClose");

                    inAppLayout.toggleExpanded(true);
                } else {
                    Logger.Companion.debug("onClose but collapsed");
                }
            });
        }

        @JavascriptInterface
        public final void onPageLoaded() {
            final InAppLayout inAppLayout = findInAppLayout();
            if (null == inAppLayout) {
                return;
            }

            // Shows the badge, and opens the campaign if it starts expanded.
            inAppLayout.postShowBadge();
        }

        @JavascriptInterface
        public final void onSetupCreativeCompleted() {
            final InAppLayout inAppLayout = findInAppLayout();
            if (null == inAppLayout) {
                return;
            }

            // Reports the display for a newly loaded page.
            inAppLayout.notifySetupComplete();
        }

        @JavascriptInterface
        public final void onSetupCreativeFailed(String name, String message) {
            final InAppLayout inAppLayout = findInAppLayout();
            if (null == inAppLayout) {
                return;
            }

            Logger.Companion.debug("setup creative failed: %d, %s, %s", inAppLayout.campaign.getNotificationId(), name, message);

            // The script error's message is tried as an error code. Example: name "TypeError" and
            // a message that matches no code give SETUP_CAMPAIGN_EXCEPTION with msg "TypeError: "
            // plus the message. A matching message closes with that code and no data.
            ErrorCode code = ErrorCode.Companion.fromCode(message);

            if (null == code) {
                inAppLayout.actionListener.onClosed(
                    ErrorCode.SETUP_CAMPAIGN_EXCEPTION,
                    Collections.singletonMap("msg", name + ": " + message)
                );
            } else {
                inAppLayout.actionListener.onClosed(code, null);
            }
        }

    }
}
