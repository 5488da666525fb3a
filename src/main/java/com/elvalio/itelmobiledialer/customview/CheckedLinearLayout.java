/*
 * A LinearLayout that can be checked: its checked flag adds one extra drawable state and is pushed
 * down to direct children that are Checkable. A selector background and checkbox-like children
 * therefore follow the row's state.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckedLinearLayout extends LinearLayout implements Checkable {
    /**
     * The single state merged in while the layout is checked.
     */
    private static final int[] STATE_CHECKED = {16842912};
    private boolean checked = false;

    public CheckedLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CheckedLinearLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshDrawableState();
        // Only direct children are updated; Checkable views nested deeper keep their own state.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof Checkable) {
                ((Checkable) childAt).setChecked(checked);
            }
        }
    }

    @Override
    protected int[] onCreateDrawableState(int i) {
        // One extra slot is requested so that mergeDrawableStates has room for the checked state.
        int[] onCreateDrawableState = super.onCreateDrawableState(i + 1);
        if (isChecked()) {
            mergeDrawableStates(onCreateDrawableState, STATE_CHECKED);
        }
        return onCreateDrawableState;
    }

    public void toggle() {
        setChecked(!this.checked);
    }
}
