/*
 * Wraps an inflated activity_web layout, exposing its ConstraintLayout root plus three required
 * views: a ProgressBar, an AppCompatTextView and a WebView. The inflate variants inflate without
 * attaching, add the view to the parent if asked, then delegate to bind, which resolves each view
 * in turn and builds the instance through the private constructor.
 */
package com.welrenex.molpayxdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import b1.a_2;

import com.welrenex.molpayxdk.R_2;

public final class ActivityWebBinding {
    private final ConstraintLayout rootView;

    public final ProgressBar pbLoading;

    public final AppCompatTextView tvLoading;

    public final WebView webView;

    public static ActivityWebBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public View getRoot() {
        return getRootView();
    }

    public static ActivityWebBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup,
                                             boolean attachToParent) {
        // Passing the parent with attach false lets its layout params apply while still returning
        // the layout's own root for bind to cast.
        View inflate = layoutInflater.inflate(R_2.layout.activity_web, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public ConstraintLayout getRootView() {
        return rootView;
    }

    private ActivityWebBinding(ConstraintLayout constraintLayout, ProgressBar progressBar,
                               AppCompatTextView appCompatTextView, WebView webView) {
        rootView = constraintLayout;
        pbLoading = progressBar;
        tvLoading = appCompatTextView;
        this.webView = webView;
    }

    public static ActivityWebBinding bind(View view) {
        // i always holds the id of the most recent lookup, so when one returns null the nested
        // checks fall through to the throw naming that id; for example, if pbLoading and tvLoading
        // resolve but webView does not, the message names webView.
        int i = R_2.id_2.pbLoading;
        ProgressBar progressBar = (ProgressBar) a_2.a(view, i);
        if (progressBar != null) {
            i = R_2.id_2.tvLoading;
            AppCompatTextView appCompatTextView = (AppCompatTextView) a_2.a(view, i);
            if (appCompatTextView != null) {
                i = R_2.id_2.webView;
                WebView webView = (WebView) a_2.a(view, i);
                if (webView != null) {
                    return new ActivityWebBinding((ConstraintLayout) view, progressBar, appCompatTextView, webView);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
