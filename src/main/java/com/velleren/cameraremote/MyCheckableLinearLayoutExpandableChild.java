/*
 * A checkable layout for child rows of the expandable drawer. Checked, it uses the blue2D_9e
 * background with white text; unchecked, it uses the bw00_9e background with the bwff text color.
 * As with the group row, mChecked changes only when the txtDrawer title has been found and the
 * container reference is non-null.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyCheckableLinearLayoutExpandableChild extends LinearLayout implements Checkable {
    private boolean mChecked;

    /**
     * Both views are looked up by id while fields initialize. setChecked repeats the title lookup
     * but not the container lookup.
     */
    private TextView mTitle = (TextView)findViewById(R.id.txtDrawer);
    private MyCheckableLinearLayoutExpandableChild mContainer = (MyCheckableLinearLayoutExpandableChild)findViewById(R.id.layoutContainer);

    public MyCheckableLinearLayoutExpandableChild(Context context) {
        super(context);
    }

    public MyCheckableLinearLayoutExpandableChild(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        if (mTitle == null) mTitle = (TextView)findViewById(R.id.txtDrawer); // if not inflated from xml
        if (mTitle == null) return; // if still null

        if (mContainer != null) {
            mChecked = checked;
            if (mChecked) {
                mContainer.setBackgroundColor(getResources().getColor(R.color.blue2D_9e));
                mTitle.setTextColor(Color.WHITE);
            } else {
                mContainer.setBackgroundColor(getResources().getColor(R.color.bw00_9e));
                // Only this branch takes its text color from a resource; the checked branch uses
                // Color.WHITE.
                mTitle.setTextColor(getResources().getColor(R.color.bwff));
            }
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void toggle() {
        setChecked(!mChecked);
    }

}
