/*
 * Locates the call layout's two renderers, status text and hang-up button by id under the root and
 * passes them up; every binding call reports nothing to do.
 */
package com.selreno.cherishmessenger.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.selreno.cherishmessenger.R;

import org.webrtc.SurfaceViewRenderer;

/**
 * Binding of layout activity_call, as Android's data-binding compiler generates it. The layout has
 * no variables or expressions, so there is nothing to bind.
 */
public class ActivityCallBindingImpl extends ActivityCallBinding {
    /**
     * Maps each view id to its slot in the bindings array; slot 0 is the root itself.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.remoteRenderer, 1);
        sViewsWithIds.put(R.id.localRenderer, 2);
        sViewsWithIds.put(R.id.callStatus, 3);
        sViewsWithIds.put(R.id.hangUpButton, 4);
    }

    public ActivityCallBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots: the root and the four views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private ActivityCallBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The remote renderer sits in slot 1 and the local one in slot 2, the reverse of the
        // parent's parameter order, so swapping either index shows each video in the other's view.
        super(bindingComponent, root, 0, (TextView) bindings[3], (Button) bindings[4],
                (SurfaceViewRenderer) bindings[2], (SurfaceViewRenderer) bindings[1]);
        ((View) bindings[0]).setTag(null);
        // Lets DataBindingUtil recover this binding from the root view later.
        setRootTag(root);
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {}
}
