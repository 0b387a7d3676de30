/*
 * Plays streamed chunks as 44100 Hz mono 16-bit PCM through an 8-slot ring shared by the caller
 * and a playback thread. AudioDataReceived writes each chunk to the next slot. When playback is
 * off, it starts a thread that opens a streaming AudioTrack and writes the slots to it in order,
 * emptying each slot after use. mIsPlayingAudio keeps that thread alive. StopPlay clears it, after
 * which the thread stops and releases the track, and the next chunk starts a new thread.
 * getInstance hands out one shared player.
 */
package com.velleren.cameraremote.soundprocess;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import java.util.ArrayList;

public class AudioPlayer {

    private final static String TAG = "AudioPlayer";
    private static AudioPlayer mAudioPlayer = null;
    private boolean mIsPlayingAudio = false;
    private ArrayList<byte[]> mAudioData = new ArrayList<byte[]>();
    /**
     * Next slot to fill; runs from 0 to 7 and wraps.
     */
    private int mAudioDataIndex = 0;

    /**
     * Creates the single player lazily on the first call.
     */
    public static AudioPlayer getInstance() {
        try {
            if (mAudioPlayer == null) {
                mAudioPlayer = new AudioPlayer();
            }
            return mAudioPlayer;
        } catch (Exception ex) {
            ex.printStackTrace();
            return (null);
        }
    }

    public void AudioDataReceived(byte[] audioData) {
        try {
            // Builds the 8 empty slots and restarts writing at slot 0 on first use and whenever
            // playback starts again, as the playback thread reads from slot 0.
            if (!mIsPlayingAudio || mAudioData == null || mAudioData.size() < 1) {
                mAudioData = new ArrayList<byte[]>();
                mAudioData.add(null);
                mAudioData.add(null);
                mAudioData.add(null);
                mAudioData.add(null);
                mAudioData.add(null);
                mAudioData.add(null);
                mAudioData.add(null);
                mAudioData.add(null);
                mAudioDataIndex = 0;
            }
            // A slot not yet played is overwritten when the writer gets eight chunks ahead of the
            // playback thread.
            mAudioData.set(mAudioDataIndex, audioData);
            // Wraps after slot 7, so the ninth chunk goes to slot 0.
            if (++mAudioDataIndex > 7)
                mAudioDataIndex = 0;
            if (!mIsPlayingAudio)
                initAudioTrack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initAudioTrack() {

        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    AudioTrack track = null;
                    // Rebuilds the ring only if it is missing or empty, leaving chunks already
                    // stored in place.
                    if (mAudioData == null || mAudioData.size() < 1) {
                        mAudioData = new ArrayList<byte[]>();
                        mAudioData.add(null);
                        mAudioData.add(null);
                        mAudioData.add(null);
                        mAudioData.add(null);
                        mAudioData.add(null);
                        mAudioData.add(null);
                        mAudioData.add(null);
                        mAudioData.add(null);

                    }

                    try {
                        int sampleRate = 44100;
                        int numberOfAudioBuffers = 8; // number of buffers in mAudioData
                        int channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
                        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

                        // The track buffer is eight times the recorder's minimum buffer size for
                        // the same rate and format.
                        int minBufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, audioFormat);
                        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfiguration, audioFormat, (minBufSize * 8), AudioTrack.MODE_STREAM);
                        track.play();

                        int index = 0;
                        // When the next slot is empty the loop checks it again without waiting.
                        // Slots are therefore played strictly in order, and an empty slot holds up
                        // playback until it is filled.
                        while (mIsPlayingAudio) {
                            byte[] data = mAudioData.get(index);
                            if (data != null && data.length > 0) {
                                Log.i(TAG, "Playing audio data: " + String.valueOf(index) + ", " + String.valueOf(data.length));
                                // In stream mode, write blocks until the data is queued, which
                                // paces the loop to playback speed.
                                track.write(data, 0, data.length);
                                // Emptying the slot marks it as played, so it is not played again
                                // when index wraps back to it.
                                mAudioData.set(index, null); //remove data after playing it
                                index++;
                                if (index > (numberOfAudioBuffers - 1))
                                    index = 0;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // A track that could not be made or initialised is not stopped.
                        if (track != null) {
                            if (track.getState() == AudioTrack.STATE_INITIALIZED) track.stop();
                            track.release();
                        }
                        // Clearing the flag lets the next incoming chunk start a new playback
                        // thread.
                        mIsPlayingAudio = false;
                    }
                }
            });
            // Set before the thread runs, so a chunk arriving meanwhile starts no second thread and
            // a StopPlay meanwhile is kept.
            mIsPlayingAudio = true;
            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the thread could not be started, the next chunk tries again.
            mIsPlayingAudio = false;
        }
    }

    /**
     * Only clears the flag; the thread notices on its next pass, then stops and releases the
     * track.
     */
    public void StopPlay() {
        try {
            mIsPlayingAudio = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
