package com.velleren.cameraremote.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows and hides the system bars of an activity. The flags are View.SYSTEM_UI_FLAG_* values
 * applied to the anchor view on hide; show keeps only the layout flags among them.
 */
public class SystemUiHider {

	public interface OnVisibilityChangeListener {
		void onVisibilityChange(boolean visible);
	}

	private static final int HIDE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

	private final Activity mActivity;
	private final View mAnchorView;
	private final int mFlags;
	private boolean mVisible = true;
	private OnVisibilityChangeListener mOnVisibilityChangeListener;

	private SystemUiHider(Activity activity, View anchorView, int flags) {
		mActivity = activity;
		mAnchorView = anchorView;
		mFlags = flags;
	}

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHider(activity, anchorView, flags);
	}

	public void setup() {
		// the system brings the bars back by itself (e.g. a swipe): report it
		mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				SetVisible((visibility & HIDE_FLAGS) == 0);
			}
		});
	}

	public void hide() {
		mAnchorView.setSystemUiVisibility(mFlags | View.SYSTEM_UI_FLAG_FULLSCREEN);
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		SetVisible(false);
	}

	public void show() {
		mAnchorView.setSystemUiVisibility(mFlags & ~HIDE_FLAGS & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		SetVisible(true);
	}

	public void toggle() {
		if (mVisible) {
			hide();
		} else {
			show();
		}
	}

	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		mOnVisibilityChangeListener = listener;
	}

	private void SetVisible(boolean visible) {
		if (visible == mVisible) return;
		mVisible = visible;
		if (mOnVisibilityChangeListener != null) {
			mOnVisibilityChangeListener.onVisibilityChange(visible);
		}
	}
}
