package com.velleren.cameraremote.app2;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Hands the words a SpeechRecognizer heard to OnRecognizedEvent: a list, empty when it heard
 * nothing. Errors are left to the caller's own repeat timer.
 */
public class VoiceRecognizerListener implements RecognitionListener {

	public interface OnRecognizedEvent {
		void onRecognized(ArrayList<String> matches);
	}

	private final OnRecognizedEvent mEvent;

	public VoiceRecognizerListener(OnRecognizedEvent event) {
		mEvent = event;
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (matches == null) matches = new ArrayList<String>();
		mEvent.onRecognized(matches);
	}

	@Override
	public void onReadyForSpeech(Bundle params) { }
	@Override
	public void onBeginningOfSpeech() { }
	@Override
	public void onRmsChanged(float rmsdB) { }
	@Override
	public void onBufferReceived(byte[] buffer) { }
	@Override
	public void onEndOfSpeech() { }
	@Override
	public void onError(int error) { }
	@Override
	public void onPartialResults(Bundle partialResults) { }
	@Override
	public void onEvent(int eventType, Bundle params) { }
}
