// Stands in for the watch support library's DelayedConfirmationView (com.google.android.support:wearable,
// not served here): a countdown shown with its text; after the total time it tells the listener the
// timer finished, and a tap on it tells the listener it was selected.
package android.support.wearable.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class DelayedConfirmationView extends TextView {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private long mTotalTimeMs;
	private DelayedConfirmationListener mListener;
	private final Runnable mFinished = new Runnable() {
		public void run() {
			mListener.onTimerFinished(DelayedConfirmationView.this);
		}
	};

	public DelayedConfirmationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (mListener != null) mListener.onTimerSelected(view);
			}
		});
	}

	public void setTotalTimeMs(long totalTimeMs) {
		mTotalTimeMs = totalTimeMs;
	}

	public void setListener(DelayedConfirmationListener listener) {
		mListener = listener;
	}

	public void start() {
		mHandler.removeCallbacks(mFinished);
		mHandler.postDelayed(mFinished, mTotalTimeMs);
	}

	public interface DelayedConfirmationListener {
		void onTimerFinished(View view);

		void onTimerSelected(View view);
	}
}
