/*
 * Wraps an inflated activity_googlepay layout, holding its RelativeLayout root and a required
 * ProgressBar. Both inflate variants inflate the layout without attaching it, add it to the given
 * parent if asked, then pass it to bind, which builds the only instance through the private
 * constructor.
 */
package com.welrenex.molpayxdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import b1.a_2;

import com.welrenex.molpayxdk.R_2;

public final class ActivityGooglepayBinding {
    private final RelativeLayout rootView;

    public final ProgressBar pbLoading;

    public static ActivityGooglepayBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public View getRoot() {
        return getRootView();
    }

    public static ActivityGooglepayBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup,
                                                   boolean attachToParent) {
        // Inflating with attach set to false returns the layout's own root rather than the parent,
        // so bind can cast it; attachToParent true requires a non-null viewGroup.
        View inflate = layoutInflater.inflate(R_2.layout.activity_googlepay, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public RelativeLayout getRootView() {
        return rootView;
    }

    private ActivityGooglepayBinding(RelativeLayout relativeLayout, ProgressBar progressBar) {
        rootView = relativeLayout;
        pbLoading = progressBar;
    }

    public static ActivityGooglepayBinding bind(View view) {
        ProgressBar pbLoadingView = (ProgressBar) a_2.a(view, R_2.id_2.pbLoading);
        if (pbLoadingView == null) {
            // If the lookup for pbLoading returns null, bind throws with the resource's full name
            // instead of building a binding with a null field.
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(R_2.id_2.pbLoading)));
        }
        return new ActivityGooglepayBinding((RelativeLayout) view, pbLoadingView);
    }
}
