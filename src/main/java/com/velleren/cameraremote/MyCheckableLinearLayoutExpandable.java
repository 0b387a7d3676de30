/*
 * A checkable layout for group rows of the expandable drawer. Checking it paints the container
 * with the redD_9e color resource; unchecking makes it transparent, and the title stays white in
 * both states. The state is stored and the colors applied only after the txtDrawer title has been
 * found and the container reference is non-null. Otherwise setChecked returns or skips without
 * changing mChecked.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyCheckableLinearLayoutExpandable extends LinearLayout implements Checkable {
    private boolean mChecked;

    /**
     * Both lookups run during construction. setChecked repeats only the title lookup.
     */
    private TextView mTitle = (TextView)findViewById(R.id.txtDrawer);
    private MyCheckableLinearLayoutExpandable mContainer = (MyCheckableLinearLayoutExpandable)findViewById(R.id.layoutContainer);

    public MyCheckableLinearLayoutExpandable(Context context) {
        super(context);
    }

    public MyCheckableLinearLayoutExpandable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        if (mTitle == null) mTitle = (TextView)findViewById(R.id.txtDrawer); // if not inflated from xml
        if (mTitle == null) return; // if still null

        if (mContainer != null) {
            mChecked = checked;
            if (mChecked) {
                mContainer.setBackgroundColor(getResources().getColor(R.color.redD_9e));
                mTitle.setTextColor(Color.WHITE);
            } else {
                // android.R.color.transparent resolves to a fully transparent color, so whatever
                // lies behind the row shows through when it is unchecked.
                mContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                mTitle.setTextColor(Color.WHITE);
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
