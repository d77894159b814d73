/*
 * An image button that always measures itself as a square whose side is the smaller of the width
 * and height sizes given by the parent's measure specs.
 */
package com.braralio.din.biofight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class SquareButton extends ImageButton {
   public SquareButton(Context context) {
        super(context);
    }
 
    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public SquareButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // For example, specs of 300 by 200 pixels give 200, so the button is measured 200 by 200.
        int finalSize = widthSize > heightSize ? heightSize : widthSize;
        setMeasuredDimension( finalSize, finalSize );
    }
}
