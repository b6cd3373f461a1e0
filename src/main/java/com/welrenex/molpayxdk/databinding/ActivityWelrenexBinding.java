/*
 * Wraps an inflated activity_welrenex layout, exposing its RelativeLayout root and two required
 * WebViews. The inflate variants inflate without attaching, add the view to the parent if asked,
 * and hand it to bind, which checks both WebViews before building the instance.
 */
package com.welrenex.molpayxdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import b1.a_2;

import com.welrenex.molpayxdk.R_2;

public final class ActivityWelrenexBinding {
    private final RelativeLayout rootView;

    public final RelativeLayout MPContainer;

    public final WebView MPMOLPayUI;

    public final WebView MPMainUI;

    public static ActivityWelrenexBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public View getRoot() {
        return getRootView();
    }

    public static ActivityWelrenexBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup,
                                                boolean attachToParent) {
        View inflate = layoutInflater.inflate(R_2.layout.activity_welrenex, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public RelativeLayout getRootView() {
        return rootView;
    }

    private ActivityWelrenexBinding(RelativeLayout relativeLayout, RelativeLayout relativeLayout2,
                                  WebView webView, WebView webView2) {
        rootView = relativeLayout;
        MPContainer = relativeLayout2;
        MPMOLPayUI = webView;
        MPMainUI = webView2;
    }

    public static ActivityWelrenexBinding bind(View view) {
        // The cast runs before any lookup, so a root that is not a RelativeLayout fails with
        // ClassCastException rather than the missing-view message.
        RelativeLayout relativeLayout = (RelativeLayout) view;
        int i = R_2.id_2.MPMOLPayUI;
        WebView webView = (WebView) a_2.a(view, i);
        if (webView != null) {
            i = R_2.id_2.MPMainUI;
            WebView webView2 = (WebView) a_2.a(view, i);
            if (webView2 != null) {
                // The root is passed twice, so MPContainer and rootView refer to the same
                // RelativeLayout, not a separate child.
                return new ActivityWelrenexBinding(relativeLayout, relativeLayout, webView, webView2);
            }
        }
        // i names the first WebView id whose lookup returned null: MPMOLPayUI if the first check
        // fails, otherwise MPMainUI.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
