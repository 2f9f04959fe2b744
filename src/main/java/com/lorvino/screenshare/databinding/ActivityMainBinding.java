/*
 * Ties the views of the main layout to typed fields so callers can reach them without doing their
 * own id lookups. A caller can inflate the layout through either inflate overload, both of which
 * end in bind, or can pass an already inflated root straight to bind. bind resolves each required
 * view in a fixed order and hands them to the private constructor, so an instance exists only when
 * all thirteen views were found. Otherwise it throws, naming the first id that failed.
 */
package com.lorvino.screenshare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvino.screenshare.R;

/**
 * ViewBinding for activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the inflated tree, held privately and exposed only through getRoot, which narrows
     * the return type to ScrollView.
     */
    @NonNull
    private final ScrollView rootView;
    /**
     * Each public field is final and set once by the constructor, so it refers to the same view
     * for the life of the binding; bind checks each one for null before construction.
     */
    @NonNull public final TextView btnMic;
    @NonNull public final TextView btnShare;
    @NonNull public final TextView btnStop;
    @NonNull public final LinearLayout cardHost;
    @NonNull public final LinearLayout cardViewer;
    @NonNull public final LinearLayout hostView;
    @NonNull public final LinearLayout setupView;
    @NonNull public final TextView tvGuide;
    @NonNull public final TextView tvHostStatus;
    @NonNull public final TextView tvHostSub;
    @NonNull public final TextView tvKeepAliveTip;
    @NonNull public final TextView tvRoomCode;
    @NonNull public final TextView tvServerSetting;

    /**
     * Private so that bind is the only way to build an instance, which keeps the non-null
     * guarantee on every field.
     */
    private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull TextView btnMic,
            @NonNull TextView btnShare, @NonNull TextView btnStop, @NonNull LinearLayout cardHost,
            @NonNull LinearLayout cardViewer, @NonNull LinearLayout hostView,
            @NonNull LinearLayout setupView, @NonNull TextView tvGuide,
            @NonNull TextView tvHostStatus, @NonNull TextView tvHostSub,
            @NonNull TextView tvKeepAliveTip, @NonNull TextView tvRoomCode,
            @NonNull TextView tvServerSetting) {
        this.rootView = rootView;
        this.btnMic = btnMic;
        this.btnShare = btnShare;
        this.btnStop = btnStop;
        this.cardHost = cardHost;
        this.cardViewer = cardViewer;
        this.hostView = hostView;
        this.setupView = setupView;
        this.tvGuide = tvGuide;
        this.tvHostStatus = tvHostStatus;
        this.tvHostSub = tvHostSub;
        this.tvKeepAliveTip = tvKeepAliveTip;
        this.tvRoomCode = tvRoomCode;
        this.tvServerSetting = tvServerSetting;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root's layout params are not resolved against any
     * container and the caller must attach getRoot itself.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because it is dereferenced to add the
     * view.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach set to false lets the inflater build layout params suited to
        // that parent, while the attach itself is left to the next line.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Expects the root of an activity_main tree; the cast in the return statement throws
     * ClassCastException if rootView is not a ScrollView.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Reassigned before each lookup so that, after a break out of the block, it holds the id
        // of the view that was not found.
        int id;
        // Each lookup breaks out on null, so a layout lacking both tvGuide and tvRoomCode is
        // reported as missing tvGuide, the first of the two in this order.
        missingId: {
            id = R.id.btnMic;
            TextView btnMic = ViewBindings.findChildViewById(rootView, id);
            if (btnMic == null) break missingId;
            id = R.id.btnShare;
            TextView btnShare = ViewBindings.findChildViewById(rootView, id);
            if (btnShare == null) break missingId;
            id = R.id.btnStop;
            TextView btnStop = ViewBindings.findChildViewById(rootView, id);
            if (btnStop == null) break missingId;
            id = R.id.cardHost;
            LinearLayout cardHost = ViewBindings.findChildViewById(rootView, id);
            if (cardHost == null) break missingId;
            id = R.id.cardViewer;
            LinearLayout cardViewer = ViewBindings.findChildViewById(rootView, id);
            if (cardViewer == null) break missingId;
            id = R.id.hostView;
            LinearLayout hostView = ViewBindings.findChildViewById(rootView, id);
            if (hostView == null) break missingId;
            id = R.id.setupView;
            LinearLayout setupView = ViewBindings.findChildViewById(rootView, id);
            if (setupView == null) break missingId;
            id = R.id.tvGuide;
            TextView tvGuide = ViewBindings.findChildViewById(rootView, id);
            if (tvGuide == null) break missingId;
            id = R.id.tvHostStatus;
            TextView tvHostStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvHostStatus == null) break missingId;
            id = R.id.tvHostSub;
            TextView tvHostSub = ViewBindings.findChildViewById(rootView, id);
            if (tvHostSub == null) break missingId;
            id = R.id.tvKeepAliveTip;
            TextView tvKeepAliveTip = ViewBindings.findChildViewById(rootView, id);
            if (tvKeepAliveTip == null) break missingId;
            id = R.id.tvRoomCode;
            TextView tvRoomCode = ViewBindings.findChildViewById(rootView, id);
            if (tvRoomCode == null) break missingId;
            id = R.id.tvServerSetting;
            TextView tvServerSetting = ViewBindings.findChildViewById(rootView, id);
            if (tvServerSetting == null) break missingId;
            // Reached only when all thirteen lookups returned a view.
            return new ActivityMainBinding((ScrollView) rootView, btnMic, btnShare, btnStop,
                    cardHost, cardViewer, hostView, setupView, tvGuide, tvHostStatus, tvHostSub,
                    tvKeepAliveTip, tvRoomCode, tvServerSetting);
        }
        // getResourceName turns the numeric id into a readable name of the form package:id/entry
        // for the message; it can itself throw if the id has no resource entry.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
