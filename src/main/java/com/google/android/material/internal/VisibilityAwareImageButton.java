/*
 * An ImageButton that tells apart a visibility set from outside, which it records, from one
 * applied internally with record false, which it does not, so getUserSetVisibility returns the
 * last recorded value.
 */
package com.google.android.material.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

@SuppressLint({"AppCompatCustomView"})
public class VisibilityAwareImageButton extends ImageButton {
    // Holds the last visibility applied with record set to true. internalSetVisibility(v, false) changes the view
    // without touching it.
    private int userSetVisibility;

    public VisibilityAwareImageButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public VisibilityAwareImageButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // The initial value is whatever visibility the view has once the superclass constructor
        // finishes.
        this.userSetVisibility = getVisibility();
    }

    // Applies the visibility and, if requested, remembers it as the user's choice.
    public final void internalSetVisibility(int visibility, boolean record) {
        // The superclass setter is called directly, since calling this.setVisibility would record
        // every change.
        super.setVisibility(visibility);
        if (record) {
            this.userSetVisibility = visibility;
        }
    }

    // For example, after setVisibility(GONE) then internalSetVisibility(VISIBLE, false), the view
    // shows but this still returns GONE.
    public final int getUserSetVisibility() {
        return this.userSetVisibility;
    }

    @Override
    public void setVisibility(int visibility) {
        // Every external setVisibility call is recorded as the user's choice.
        internalSetVisibility(visibility, true);
    }
}
