package com.elvalio.itelmobiledialer.promotions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomLinearLayoutManager extends LinearLayoutManager {
    /**
     * One buffer is reused for every item: index 0 holds the width and index 1 the height, both
     * including margins.
     */
    private int[] measuredDimensions = new int[2];

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public final void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // The RecyclerView is sized to its items:
        // along the orientation the item sizes are summed,
        // across it the size of the first item is used
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int rvHeight = 0;
        int rvWidth = 0;
        // The RecyclerView has not yet received dimension params. We need to compute the width and
        // height from the adapter and the current state.

        for(int i = 0; i < getItemCount(); i++) {
            // Measure child views
            if(getOrientation() == RecyclerView.HORIZONTAL) {
                // Can't use getWidth() or getHeight() because the view has not yet been created
                // We need a measurement spec based on children, passing in the RV measurement spec
                // would create a recursive call
                measureItem(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),heightSpec, measuredDimensions);
                // Widths add up along the row, e.g. items 100, 120 and 80 wide give 300; a later,
                // taller item does not raise the height.
                rvWidth = rvWidth + measuredDimensions[0];
                if(i == 0) {
                    rvHeight = measuredDimensions[1];
                }
            } else {
                // Can't use getWidth() or getHeight() because the view has not yet been created
                // We need a measurement spec based on children, passing in the RV measurement spec
                // would create a recursive call
                measureItem(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), measuredDimensions);
                rvHeight = rvHeight + measuredDimensions[1];
                if(i == 0) {
                    rvWidth = measuredDimensions[0];
                }
            }
        }

        // Use the computed size unless the spec gives an exact one
        if(widthMode != View.MeasureSpec.EXACTLY) {
            // AT_MOST is treated like UNSPECIFIED, so the summed size is used even when it is
            // larger than the size the spec allows.
            widthSize = rvWidth;
        }
        if(heightMode != View.MeasureSpec.EXACTLY) {
            heightSize = rvHeight;
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    private void measureItem(RecyclerView.Recycler recycler,
      int position,
      int widthSpec,
      int heightSpec,
      int[] measuredDimension) {
        View view = recycler.getViewForPosition(position);

                /*
                width:
                    1. extract left and right padding from recycler view
                    2. extract width from spec
                    3. apply padding to width
                height:
                    1. extract top and bottom padding from recycler view
                    2. extract height from spec
                    3. apply padding to height
                 */

        recycler.bindViewToPosition(view, position);

        if(view != null) {
            final RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

            final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
              getPaddingLeft() + getPaddingRight(), p.width);
            final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
              getPaddingTop() + getPaddingBottom(), p.height);

            view.measure(childWidthSpec, childHeightSpec);

            // Margins are counted so the sums cover the full space each item takes; e.g. an item
            // 80 px wide with 8 px margins on each side adds 96.
            measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;

            // Hands the measured view back to the recycler so it can be reused when items are laid
            // out.
            recycler.recycleView(view);
        }
    }
}
