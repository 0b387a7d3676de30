package com.velleren.cameraremote.soundprocess;

import java.nio.ByteBuffer;

/**
 * Interface definition for a callback to be invoked when AudioRecorded.
 *
 */
public interface IAudioRecordEvent
{
    /**
     * Returns call back about reading and availability of audio data
     *
     */
    public void AudioDataReady(short[] audioData, int bufferReadResult);
    /**
     * Returns call back about reading and availability of audio data
     *
     */
    public void AudioDataReady(byte[] audioData, int bufferReadResult);
    /**
     * Returns call back about reading and availability of audio data
     *
     */
    public void AudioDataReady(ByteBuffer audioData, int bufferReadResult);
}
