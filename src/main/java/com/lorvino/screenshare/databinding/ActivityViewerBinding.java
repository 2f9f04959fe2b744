/*
 * Binds the nine required views of the viewer layout to typed fields under a FrameLayout root.
 * These are two back controls, a mic image, the waiting and ended panels, three texts and a
 * TextureView. The inflate overloads inflate the viewer layout and pass its root to bind. bind
 * looks each view up in a fixed order and builds the binding only if all of them are present; the
 * first missing one causes a NullPointerException that carries its resource name.
 */
package com.lorvino.screenshare.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvino.screenshare.R;

public final class ActivityViewerBinding implements ViewBinding {
    /**
     * Private root; getRoot returns it typed as a FrameLayout.
     */
    @NonNull private final FrameLayout rootView;
    @NonNull public final ImageView btnBack;
    @NonNull public final TextView btnEndedBack;
    @NonNull public final ImageView btnViewerMic;
    @NonNull public final LinearLayout endedView;
    /**
     * Although named surfaceView, the field is a TextureView, which matches the type the lookup in
     * bind assigns to.
     */
    @NonNull public final TextureView surfaceView;
    @NonNull public final TextView tvStatus;
    @NonNull public final TextView tvWaiting;
    @NonNull public final TextView tvWaitingSub;
    @NonNull public final LinearLayout waitingView;

    /**
     * Private, so instances come only from bind, after every argument has been checked for null.
     */
    private ActivityViewerBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnBack,
            @NonNull TextView btnEndedBack, @NonNull ImageView btnViewerMic,
            @NonNull LinearLayout endedView, @NonNull TextureView surfaceView,
            @NonNull TextView tvStatus, @NonNull TextView tvWaiting,
            @NonNull TextView tvWaitingSub, @NonNull LinearLayout waitingView) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnEndedBack = btnEndedBack;
        this.btnViewerMic = btnViewerMic;
        this.endedView = endedView;
        this.surfaceView = surfaceView;
        this.tvStatus = tvStatus;
        this.tvWaiting = tvWaiting;
        this.tvWaitingSub = tvWaitingSub;
        this.waitingView = waitingView;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the caller must attach the returned root itself.
     */
    @NonNull
    public static ActivityViewerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false; otherwise the addView call
     * dereferences null.
     */
    @NonNull
    public static ActivityViewerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_viewer, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * The cast in the return statement throws ClassCastException if rootView is not a FrameLayout.
     */
    @NonNull
    public static ActivityViewerBinding bind(@NonNull View rootView) {
        // Updated before every lookup so the failure message after the block names exactly the
        // view that was missing.
        int id;
        missingId: {
            id = R.id.btnBack;
            ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) break missingId;
            id = R.id.btnEndedBack;
            TextView btnEndedBack = ViewBindings.findChildViewById(rootView, id);
            if (btnEndedBack == null) break missingId;
            id = R.id.btnViewerMic;
            ImageView btnViewerMic = ViewBindings.findChildViewById(rootView, id);
            if (btnViewerMic == null) break missingId;
            id = R.id.endedView;
            LinearLayout endedView = ViewBindings.findChildViewById(rootView, id);
            if (endedView == null) break missingId;
            id = R.id.surfaceView;
            // findChildViewById is generic, so this assignment fixes the expected type, and a view
            // with this id but of another class fails here with ClassCastException.
            TextureView surfaceView = ViewBindings.findChildViewById(rootView, id);
            if (surfaceView == null) break missingId;
            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) break missingId;
            id = R.id.tvWaiting;
            TextView tvWaiting = ViewBindings.findChildViewById(rootView, id);
            if (tvWaiting == null) break missingId;
            id = R.id.tvWaitingSub;
            TextView tvWaitingSub = ViewBindings.findChildViewById(rootView, id);
            if (tvWaitingSub == null) break missingId;
            id = R.id.waitingView;
            LinearLayout waitingView = ViewBindings.findChildViewById(rootView, id);
            if (waitingView == null) break missingId;
            return new ActivityViewerBinding((FrameLayout) rootView, btnBack, btnEndedBack,
                    btnViewerMic, endedView, surfaceView, tvStatus, tvWaiting, tvWaitingSub,
                    waitingView);
        }
        // Reached only through a break, so id always holds the lookup that just returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
