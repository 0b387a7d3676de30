package com.velleren.cameraremote;

/**
 * Histogram overlay mode. Nothing turns the overlay on, so the mode is always None and preview
 * frames are not decoded for it.
 */
public class App2UiHistogram {

	public enum DrawMode { None }

	public static DrawMode GetMode() {
		return DrawMode.None;
	}
}
