/*
 * Binds the guide sheet layout, whose single required view is btnGuideOk, to a typed field under a
 * LinearLayout root. inflate passes the inflated root to bind, which throws if the button is
 * absent.
 */
package com.lorvino.screenshare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvino.screenshare.R;

/**
 * ViewBinding for sheet_guide.xml.
 */
public final class SheetGuideBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final TextView btnGuideOk;

    private SheetGuideBinding(@NonNull LinearLayout rootView, @NonNull TextView btnGuideOk) {
        this.rootView = rootView;
        this.btnGuideOk = btnGuideOk;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetGuideBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SheetGuideBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; attaching happens on the next line, which
        // needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.sheet_guide, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static SheetGuideBinding bind(@NonNull View rootView) {
        // With only one view there is no labeled block; the id is checked directly, and its
        // resource name goes into the NullPointerException message.
        int id = R.id.btnGuideOk;
        TextView btnGuideOk = ViewBindings.findChildViewById(rootView, id);
        if (btnGuideOk == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // Throws ClassCastException if the root is not a LinearLayout.
        return new SheetGuideBinding((LinearLayout) rootView, btnGuideOk);
    }
}
