/*
 * Exposes the four views with ids in the audio-call layout as final fields, filled once by the
 * generated subclass's constructor from its mapped view array.
 */
package com.selreno.cherishmessenger.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout activity_audio_call, as Android's data-binding compiler generates it: one field
 * per view with an id.
 */
public abstract class ActivityAudioCallBinding extends ViewDataBinding {
    @NonNull
    public final TextView callStatus;

    @NonNull
    public final Button hangUpButton;

    @NonNull
    public final ImageView profileImage;

    @NonNull
    public final TextView userName;

    /**
     * bindingComponent may be null; localFieldCount is the number of observable fields the binding
     * tracks, and the subclass passes zero.
     */
    protected ActivityAudioCallBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount,
            TextView callStatus, Button hangUpButton, ImageView profileImage, TextView userName) {
        super(bindingComponent, root, localFieldCount);
        this.callStatus = callStatus;
        this.hangUpButton = hangUpButton;
        this.profileImage = profileImage;
        this.userName = userName;
    }
}
