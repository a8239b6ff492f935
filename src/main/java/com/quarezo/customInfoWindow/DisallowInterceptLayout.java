/*
 * A FrameLayout that, once setDisallowParentIntercept(true) is called, asks its parent on each
 * touch event it dispatches not to intercept touches, so gestures stay with this layout and its
 * children.
 */
package com.quarezo.customInfoWindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class DisallowInterceptLayout extends FrameLayout {

    private boolean disallowParentIntercept = false;

    public DisallowInterceptLayout(Context context) {
        super(context);
    }

    public DisallowInterceptLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisallowInterceptLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DisallowInterceptLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the flag is false nothing is requested and the parent intercepts as usual; the
        // request is repeated per event because a ViewGroup clears it at the start of each new
        // gesture.
        if (disallowParentIntercept) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(disallowParentIntercept);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public void setDisallowParentIntercept(boolean disallowParentIntercept) {
        this.disallowParentIntercept = disallowParentIntercept;
    }

    public boolean willDisallowParentIntercept(){
        return disallowParentIntercept;
    }
}
