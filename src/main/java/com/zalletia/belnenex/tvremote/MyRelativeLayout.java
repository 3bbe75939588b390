/*
 * A RelativeLayout that consumes touch events only inside a circle centred in the view. Touches
 * outside the circle are returned unconsumed, so views beneath it can handle them.
 */
package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {

    private int centerX;
    private int centerY;
    private int radius;

    public MyRelativeLayout(Context context) {
        super(context);

    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * A cheap bounding-square test runs first. It also bounds each coordinate difference by
     * radius, which keeps the squared distance below within int range.
     */
    private boolean isOutsideCircle(int pointX,int pointY){
        if(isOutsideSquare(pointX, pointY, radius)){
            return true;
        }
        int distance = (pointX - centerX) * (pointX - centerX) +
                (pointY - centerY) * (pointY - centerY);
        if(distance <= radius * radius){
            return false;
        }
        return true;
    }

    private boolean isOutsideSquare(int pointX, int pointY, int halfWidth){
        if(pointX >= centerX - halfWidth && pointX <= centerX + halfWidth
                && pointY >= centerY - halfWidth && pointY <= centerY + halfWidth){
            return false;
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius is 40% of the width between paddings, so width 500 with no padding gives 200.
        // The centre, by contrast, uses the full width and height.
        radius = (getWidth() - getPaddingLeft() - getPaddingRight()) * 80 / 200;
        centerX = getWidth() / 2;
        centerY = (getHeight()) / 2;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event){
        // With radius 200, a point 150 right and 150 below the centre passes the square test. Its
        // squared distance of 45000 exceeds 40000, however, so the event is not consumed.
        return !isOutsideCircle((int)event.getX(), (int)event.getY());
    }

}
