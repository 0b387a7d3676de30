/*
 * An ImageView whose bitmap can be swapped without asking its parents to lay it out again.
 * setImageBitmapNoLayoutRequest clears mLayoutRequest around setImageBitmap, and the overridden
 * requestLayout drops calls while the flag is false.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageViewForRemoteFrame extends ImageView {
    private boolean mLayoutRequest = true;

    public MyImageViewForRemoteFrame(Context context) {
        super(context);
        mLayoutRequest = true;
    }

    public MyImageViewForRemoteFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyImageViewForRemoteFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutRequest = true;
    }

    public void setImageBitmapNoLayoutRequest(Bitmap bitmap) {
        mLayoutRequest = false;
        setImageBitmap(bitmap);
        // Restoring the flag straight after the swap means every other layout request passes
        // through to super.requestLayout as usual.
        mLayoutRequest = true;
    }

    public void requestLayout() {
        // Calls that arrive while the flag is false are dropped, not queued.
        if (mLayoutRequest == true) super.requestLayout();
    }
}
