/*
 * A drawer row layout that can be checked. Checked, it paints its container with the redD color
 * resource; unchecked, it paints it black, and the title text is white either way. setChecked
 * looks up the txtDrawer title first and returns without storing the state if no title is found.
 * It records and recolors only when the container reference is non-null.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyCheckableLinearLayout extends LinearLayout implements Checkable {
    private boolean mChecked;

    /**
     * Both views are looked up by id while fields initialize, during construction. Later,
     * setChecked repeats only the title lookup.
     */
    private TextView mTitle = (TextView)findViewById(R.id.txtDrawer);
    private MyCheckableLinearLayout mContainer = (MyCheckableLinearLayout)findViewById(R.id.layoutContainer);

    public MyCheckableLinearLayout(Context context) {
        super(context);
    }

    public MyCheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        // The lookup runs on each call until it succeeds. After that the cached title is reused.
        if (mTitle == null) mTitle = (TextView)findViewById(R.id.txtDrawer); // if not inflated from xml
        if (mTitle == null) return; // if still null

        if (mContainer != null) {
            mChecked = checked;
            if (mChecked) {
                mContainer.setBackgroundColor(getResources().getColor(R.color.redD));
                mTitle.setTextColor(Color.WHITE);
            } else {
                mContainer.setBackgroundColor(Color.BLACK);
                mTitle.setTextColor(Color.WHITE);
            }
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void toggle() {
        // Toggling goes through setChecked, so it needs the same title and container. Without
        // them, mChecked keeps its old value.
        setChecked(!mChecked);
    }

}
