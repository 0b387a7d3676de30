// Stands in for the watch support library's DismissOverlayView (com.google.android.support:wearable,
// not served here): an overlay that shows its intro text until tapped, and after show() offers
// "Exit", which closes the activity.
package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class DismissOverlayView extends TextView {

	public DismissOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public void setIntroText(int textResId) {
		setText(textResId);
	}

	public void showIntroIfNecessary() {
		setVisibility(VISIBLE);
		setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				setVisibility(GONE);
			}
		});
	}

	public void show() {
		setText("Exit");
		setVisibility(VISIBLE);
		setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				((Activity) getContext()).finish();
			}
		});
	}
}
