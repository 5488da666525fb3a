/*
 * An ImageView that keeps the width from normal measurement and sets its height equal to it, so it
 * always lays out square.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
	public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // force height = width
        int width = getMeasuredWidth();
        // Overrides the height the superclass measured; a view measured at 300 by 180 ends up 300
        // by 300.
        setMeasuredDimension(width, width);
    }
}
