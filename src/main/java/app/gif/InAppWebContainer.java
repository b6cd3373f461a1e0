/*
 * Hosts an in-app campaign's web view inside a FrameLayout, optionally above a half-transparent
 * dimming overlay. One GiosgView is shared by all containers through the static weak reference
 * webViewRef. The constructor reuses that view when the campaign content is the same and otherwise
 * destroys and replaces it, and the callback acts only on events from the current view. On start
 * the overlay and view are made visible and the listener learns the campaign is displayed; on
 * close the view is detached and the listener gets the error and close parameters. Attaching
 * rebinds the view's context and installs insets listeners that shrink the view above the soft
 * keyboard, and detaching removes them along with any full-screen custom view.
 */
package app.gif;

import app.inapp.model.Campaign;

import app.coordinator.InAppManager;

import app.inapp.util.EventTracker;

import app.log.Logger;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;

public final class InAppWebContainer extends FrameLayout {
    /**
     * Held weakly so this static field does not by itself keep the view alive; it is reset to null
     * on close or destroy so the next container builds a new view.
     */
    public static WeakReference<GiosgView> webViewRef;
    public static final Companion INSTANCE = new Companion();
    /**
     * Full-screen view supplied by the web view's chrome client, paired with the callback that
     * tells it the view is gone; both are null when nothing is shown.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public final Campaign inAppContent;
    public final InAppManager.DisplayListener listener;
    public View overlayView;
    /**
     * When true, onAttachedToWindow does not register the controllable-insets listener.
     */
    public final boolean skipInsetsListener;
    public final GiosgView.Callback viewCallback;
    public final WindowInsetsController.OnControllableInsetsChangedListener insetsListener;

    public static final class Companion {
        public Companion() {
        }
    }

    public InAppWebContainer(Context context, String creativeStudioHost, Campaign inAppContent,
            InAppManager.DisplayListener listener, boolean skipInsetsListener) throws UnsupportedEncodingException {
        super(context);
        this.inAppContent = inAppContent;
        this.listener = listener;
        this.skipInsetsListener = skipInsetsListener;
        final InAppWebContainer inAppWebContainer = this;
        this.viewCallback = new GiosgView.Callback() {
            @Override
            public void onClosed(GiosgView view, InAppManager.ErrorCode error, Map closeParams) {
                Logger.logger.debug("onExit: %s, %s, %s", view, error, closeParams);
                // The view is removed from its parent even if it is no longer the shared one, but
                // only the current shared view clears webViewRef and reaches the listener, so a
                // replaced view closing late does not report on the new campaign.
                ViewParent parent = view.getParent();
                ViewGroup parentViewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                if (parentViewGroup != null) {
                    parentViewGroup.removeView(view);
                }
                WeakReference<GiosgView> weakReference = InAppWebContainer.webViewRef;
                if (Objects.equals(view, weakReference != null ? weakReference.get() : null)) {
                    InAppWebContainer.webViewRef = null;
                    InAppManager.DisplayListener campaignListener = inAppWebContainer.listener;
                    if (campaignListener != null) {
                        campaignListener.onClosed(error, closeParams);
                    }
                }
            }

            @Override
            public void onShowCustomView(GiosgView view, View customView,
                    WebChromeClient.CustomViewCallback customViewCallback) {
                WeakReference<GiosgView> weakReference = InAppWebContainer.webViewRef;
                if (Objects.equals(view, weakReference != null ? weakReference.get() : null)) {
                    Logger.logger.debug("show custom view: %s", customView);
                    // A View can have only one parent, so the custom view is detached from any
                    // previous one before being added here; otherwise addView throws.
                    ViewParent parent = customView != null ? customView.getParent() : null;
                    ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                    if (viewGroup != null) {
                        viewGroup.removeView(customView);
                    }
                    inAppWebContainer.addView(customView);
                    inAppWebContainer.customView = customView;
                    inAppWebContainer.customViewCallback = customViewCallback;
                }
            }

            @Override
            public void onHideCustomView(GiosgView view) {
                WeakReference<GiosgView> weakReference = InAppWebContainer.webViewRef;
                if (Objects.equals(view, weakReference != null ? weakReference.get() : null)) {
                    Logger.logger.debug("hide custom view: %s", inAppWebContainer.customView);
                    View shownView = inAppWebContainer.customView;
                    ViewParent parent = shownView != null ? shownView.getParent() : null;
                    ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                    if (viewGroup != null) {
                        viewGroup.removeView(inAppWebContainer.customView);
                    }
                    inAppWebContainer.customView = null;
                    inAppWebContainer.customViewCallback = null;
                }
            }

            @Override
            public void onStarted(GiosgView view) {
                Logger.logger.debug("onStart: %s", view);
                View overlay = inAppWebContainer.overlayView;
                // A successful loadContent leaves both views INVISIBLE until this start.
                if (overlay != null && overlay.getVisibility() != View.VISIBLE) {
                    overlay.setVisibility(View.VISIBLE);
                }
                WeakReference<GiosgView> weakReference = InAppWebContainer.webViewRef;
                GiosgView webView = weakReference == null ? null : weakReference.get();
                if (webView != null) {
                    if (webView.getVisibility() != View.VISIBLE) {
                        webView.setVisibility(View.VISIBLE);
                    }
                    // Focus is requested only with an overlay, because the back-key handler that
                    // dismisses the campaign is set on the web view and receives key events only
                    // while focused.
                    if (inAppWebContainer.inAppContent.hasOverlay()) {
                        webView.requestFocus();
                    }
                }
                // The listener is told the campaign is displayed even when the shared view has
                // already been released.
                InAppManager.DisplayListener campaignListener = inAppWebContainer.listener;
                if (campaignListener != null) {
                    campaignListener.onDisplayed();
                }
            }
        };
        // Built before the early return below so this final field is assigned on every path.
        this.insetsListener = (controller, typeMask) ->
                onControllableInsetsChanged(inAppWebContainer, context, controller, typeMask);
        // Without creative studio content no web view or overlay is added and the container stays
        // empty.
        if (inAppContent.getCreativeStudio() == null) {
            Logger.logger.debug("init but no creative studio: %s, %s, %s", creativeStudioHost, inAppContent, listener);
            return;
        }
        WeakReference<GiosgView> weakReference = webViewRef;
        GiosgView webView = weakReference != null ? weakReference.get() : null;
        if (webView == null) {
            Logger.logger.debug("init (new): %s, %s, %s, %s", creativeStudioHost, inAppContent, listener, context);
            // The application context is wrapped in a MutableContextWrapper so updateContextBase
            // can later point the view at the attaching container's context without recreating it.
            webView = new GiosgView(new MutableContextWrapper(context.getApplicationContext()), null, 0);
            webViewRef = new WeakReference<>(webView);
        } else {
            // A reused view may still sit inside an earlier container, and a View can belong to
            // only one parent.
            ViewParent parent = webView.getParent();
            ViewGroup parentViewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (parentViewGroup != null) {
                parentViewGroup.removeView(webView);
            }
            // Same content keeps the loaded page; different content destroys the old view before a
            // fresh one is created and stored in webViewRef.
            if (Campaign.isSameContent(inAppContent, webView.getInAppContent())) {
                Logger.logger.debug("init (reuse): %s, %s, %s, %s", creativeStudioHost, inAppContent, listener, context);
            } else {
                Logger.logger.debug("init (remove and new): %s, %s, %s, %s", creativeStudioHost, inAppContent, listener, context);
                webView.destroy();
                webView = new GiosgView(new MutableContextWrapper(context.getApplicationContext()), null, 0);
                webViewRef = new WeakReference<>(webView);
            }
        }
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setCallback(this.viewCallback);
        if (inAppContent.hasOverlay()) {
            webView.setHasOverlay(true);
            View view = new View(context);
            // Half-transparent black, alpha 128 of 255. It is added before the web view, so the
            // FrameLayout draws it underneath.
            view.setBackgroundColor(Color.argb(128, 0, 0, 0));
            view.setOnClickListener(v -> onOverlayClick(v));
            final GiosgView currentWebView = webView;
            webView.setOnKeyListener((v, keyCode, keyEvent) -> onOverlayKey(currentWebView, v, keyCode, keyEvent));
            this.overlayView = view;
            addView(view);
        } else {
            webView.setHasOverlay(false);
            // Focus and the back-key handler are cleared because a reused view may still carry
            // them from an earlier campaign that had an overlay.
            View overlay = this.overlayView;
            ViewParent parent = overlay != null ? overlay.getParent() : null;
            ViewGroup parentViewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (parentViewGroup != null) {
                parentViewGroup.removeView(this.overlayView);
            }
            this.overlayView = null;
            webView.clearFocus();
            webView.setOnKeyListener(null);
        }
        addView(webView);
        // When loadContent returns true, both views are hidden until onStarted reveals them;
        // otherwise the overlay takes the web view's current visibility and the view gets focus if
        // visible.
        if (webView.loadContent(inAppContent, creativeStudioHost)) {
            View overlay = this.overlayView;
            if (overlay != null) {
                overlay.setVisibility(View.INVISIBLE);
            }
            webView.setVisibility(View.INVISIBLE);
            return;
        }
        if (inAppContent.hasOverlay()) {
            View overlay = this.overlayView;
            if (overlay != null) {
                overlay.setVisibility(webView.getVisibility());
            }
            if (webView.getVisibility() == View.VISIBLE) {
                webView.requestFocus();
            }
        }
    }

    public final WindowInsets onApplyInsets(View v, WindowInsets insets) {
        GiosgView webView;
        WeakReference<GiosgView> weakReference = webViewRef;
        if (weakReference == null) {
            webView = null;
        } else {
            webView = weakReference.get();
        }
        if (webView != null) {
            if (insets.isVisible(WindowInsets.Type.ime())) {
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                // Each height is the absolute difference of an inset's bottom and top, and the
                // status and navigation bars count only while visible.
                int keyboardHeight = Math.abs(ime.bottom - ime.top);
                int statusHeight = 0;
                if (insets.isVisible(WindowInsets.Type.statusBars())) {
                    Insets status = insets.getInsets(WindowInsets.Type.statusBars());
                    statusHeight = Math.abs(status.bottom - status.top);
                }
                int naviHeight = 0;
                if (insets.isVisible(WindowInsets.Type.navigationBars())) {
                    Insets navi = insets.getInsets(WindowInsets.Type.navigationBars());
                    naviHeight = Math.abs(navi.bottom - navi.top);
                }
                int totalHeight = getRootView().getMeasuredHeight();
                // Example: root height 2400 with status 100 and navigation 50 leaves 2250, and a
                // 900 keyboard sets the web view to 1350. If the keyboard is not smaller than that
                // space, the height is left as it was.
                int availableHeight = (totalHeight - statusHeight) - naviHeight;
                if (availableHeight > keyboardHeight) {
                    ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                    Logger.logger.debug("ime visible: %d, %d, %d, %d", Integer.valueOf(availableHeight),
                            Integer.valueOf(statusHeight), Integer.valueOf(naviHeight), Integer.valueOf(keyboardHeight));
                    layoutParams.height = availableHeight - keyboardHeight;
                    webView.setLayoutParams(layoutParams);
                } else {
                    Logger.logger.debug("ime visible (not enough space): %d, %d, %d, %d", Integer.valueOf(availableHeight),
                            Integer.valueOf(statusHeight), Integer.valueOf(naviHeight), Integer.valueOf(keyboardHeight));
                }
            } else {
                Logger.logger.debug("ime invisible");
                ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                // Restores full height once the keyboard hides.
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                webView.setLayoutParams(layoutParams);
            }
        }
        // Setting this listener replaces the root view's own insets handling, so the insets are
        // passed on to its onApplyWindowInsets and that result returned, falling back to the
        // original insets when none comes back.
        View rootView = getRootView();
        WindowInsets appliedInsets = rootView == null ? null : rootView.onApplyWindowInsets(insets);
        return appliedInsets == null ? insets : appliedInsets;
    }

    public static final void onControllableInsetsChanged(InAppWebContainer container, Context context,
            WindowInsetsController controller, int typeMask) {
        GiosgView webView;
        WeakReference<GiosgView> weakReference = webViewRef;
        if (weakReference == null) {
            webView = null;
        } else {
            webView = weakReference.get();
        }
        // Does nothing when the shared view is gone; otherwise EventTracker.applyInsets works on
        // the root view and the web view with the given context.
        if (container.getRootView() == null || webView == null) {
            return;
        }
        EventTracker.applyInsets(container.getRootView(), webView, context);
    }

    // Consumes clicks on the overlay so they do not reach the views behind it.
    public static final void onOverlayClick(View view) {
    }

    public static final boolean onOverlayKey(GiosgView webView, View v, int keyCode, KeyEvent event) {
        // Only the down press of the back key is consumed, so the up passes on.
        if (KeyEvent.KEYCODE_BACK != keyCode || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        Logger.logger.debug("back pressed: %d, %s", Integer.valueOf(keyCode), event);
        // Returning true stops the back press from reaching other handlers once the web view is
        // destroyed.
        webView.destroy();
        return true;
    }

    // Points the shared web view's context at the context of the attached container.
    public static final void updateContextBase(InAppWebContainer container) {
        Context context = null;
        // Runs from a post, so attachment is checked again; the base is changed only when the
        // shared view's context is a MutableContextWrapper, as created in the constructor.
        if (container.isAttachedToWindow()) {
            WeakReference<GiosgView> weakReference = webViewRef;
            if (weakReference != null) {
                GiosgView webView = weakReference.get();
                if (webView != null) {
                    context = webView.getContext();
                }
            }
            MutableContextWrapper wrapper = context instanceof MutableContextWrapper ? (MutableContextWrapper) context : null;
            if (wrapper != null) {
                wrapper.setBaseContext(container.getContext());
            }
        }
    }

    public final void destroyWebView(boolean notifyClosed) {
        // webViewRef is cleared on every path, including when this throws, so the next container
        // creates a new view.
        try {
            WeakReference<GiosgView> weakReference = webViewRef;
            if (weakReference != null) {
                GiosgView webView = weakReference.get();
                if (webView != null) {
                    webView.scheduleDestroy(notifyClosed);
                    Logger.logger.debug("destroy: %b", Boolean.valueOf(notifyClosed));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logger.error(e, "destroy failed");
            } finally {
                webViewRef = null;
            }
            return;
        }
        webViewRef = null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted to run on a later pass of the UI thread's message queue; updateContextBase
        // re-checks that the container is still attached.
        post(() -> updateContextBase(this));
        // The controllable-insets listener needs VANILLA_ICE_CREAM or later and is skipped when
        // skipInsetsListener is set; the apply-insets listener needs R, where the
        // WindowInsets.Type queries used in onApplyInsets exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && !this.skipInsetsListener) {
            View rootView = getRootView();
            WindowInsetsController controller = rootView == null ? null : rootView.getWindowInsetsController();
            if (controller != null) {
                controller.addOnControllableInsetsChangedListener(this.insetsListener);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View rootView = getRootView();
            if (rootView == null) {
                return;
            }
            // This replaces any apply-insets listener already set on the root view.
            rootView.setOnApplyWindowInsetsListener((view, windowInsets) -> onApplyInsets(view, windowInsets));
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Undoes each registration from onAttachedToWindow under the same conditions, so the root
        // view's listeners no longer point at this container.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && !this.skipInsetsListener) {
            View rootView = getRootView();
            WindowInsetsController controller = rootView == null ? null : rootView.getWindowInsetsController();
            if (controller != null) {
                controller.removeOnControllableInsetsChangedListener(this.insetsListener);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View rootView = getRootView();
            if (rootView != null) {
                rootView.setOnApplyWindowInsetsListener(null);
            }
        }
        super.onDetachedFromWindow();
        View shownView = this.customView;
        ViewParent parent = shownView != null ? shownView.getParent() : null;
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup != null) {
            Logger.logger.debug("detached and remove custom view");
            viewGroup.removeView(this.customView);
            // A custom view still shown at detach is removed and the chrome client is told through
            // its callback that it was hidden; both fields are cleared either way.
            WebChromeClient.CustomViewCallback callback = this.customViewCallback;
            if (callback != null) {
                callback.onCustomViewHidden();
            }
        }
        this.customView = null;
        this.customViewCallback = null;
    }
}
