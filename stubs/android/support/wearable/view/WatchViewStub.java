// Stands in for the watch support library's WatchViewStub (com.google.android.support:wearable, not
// served here): it inflates its layout (attribute rectLayout; this screen is not round) into itself
// when the listener is set, then tells the listener.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {
	private final int mLayout;

	public WatchViewStub(Context context, AttributeSet attrs) {
		super(context, attrs);
		int attr = context.getResources().getIdentifier("rectLayout", "attr", context.getPackageName());
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { attr });
		mLayout = a.getResourceId(0, 0);
		a.recycle();
	}

	public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
		LayoutInflater.from(getContext()).inflate(mLayout, this);
		listener.onLayoutInflated(this);
	}

	public interface OnLayoutInflatedListener {
		void onLayoutInflated(WatchViewStub stub);
	}
}
