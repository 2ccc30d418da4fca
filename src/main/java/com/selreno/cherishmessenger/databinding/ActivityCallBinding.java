/*
 * Exposes the four views with ids in the video-call layout, including the two WebRTC renderers, as
 * final fields that the generated subclass fills once from its mapped views.
 */
package com.selreno.cherishmessenger.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import org.webrtc.SurfaceViewRenderer;

/**
 * Binding of layout activity_call, as Android's data-binding compiler generates it: one field per
 * view with an id.
 */
public abstract class ActivityCallBinding extends ViewDataBinding {
    @NonNull
    public final TextView callStatus;

    @NonNull
    public final Button hangUpButton;

    @NonNull
    public final SurfaceViewRenderer localRenderer;

    @NonNull
    public final SurfaceViewRenderer remoteRenderer;

    /**
     * The parameter order differs from the layout's slot order, so the subclass casts by slot
     * rather than by position here; it passes zero as localFieldCount.
     */
    protected ActivityCallBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount,
            TextView callStatus, Button hangUpButton, SurfaceViewRenderer localRenderer,
            SurfaceViewRenderer remoteRenderer) {
        super(bindingComponent, root, localFieldCount);
        this.callStatus = callStatus;
        this.hangUpButton = hangUpButton;
        this.localRenderer = localRenderer;
        this.remoteRenderer = remoteRenderer;
    }
}
