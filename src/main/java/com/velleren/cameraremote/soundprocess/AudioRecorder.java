/*
 * Captures microphone audio and hands it to an IAudioRecordEvent listener as it is read. Start
 * sets mCapture and launches a thread that opens a 44100 Hz mono 16-bit AudioRecord and reads
 * blocks into a short array. The thread passes each block to AudioDataReady until Stop clears
 * mCapture or AppShared.gVideoStatus becomes 1, then stops and releases the record.
 * startAudioRecording feeds the same listener in byte chunks from an AMR-NB MediaRecorder stream
 * read through a pipe. RecordThread reads on periodic position notifications once prepareRecorder
 * has sized the static buffers. The listener and most buffers are static, so all instances share
 * them.
 */
package com.velleren.cameraremote.soundprocess;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Log;

import com.velleren.cameraremote.AppShared;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class AudioRecorder {

    private static final String TAG = "AudioRecorder";
    private RecordThread mRecordThread = null;
    private AudioRecord mRecorder = null;
    private static int min_buffer_size;
    private static short[] audioData;
    private static byte [] bufferBytes;
    private static int buffer_size;
    private static int samplePeriod;
    /**
     * Static, so the listener of the most recently constructed recorder receives the callbacks of
     * every instance.
     */
    private static IAudioRecordEvent mRecordEvent;
    private static ByteBuffer buffer;
    /**
     * Holds the count of shorts returned by the last read, not a count of bytes.
     */
    static int bytesRead;
    private static MediaRecorder recorder;
    private static boolean mCapture;
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int FRAMES_PER_BUFFER = 25;
    private static final int SAMPLES_PER_FRAME = 1024;

    /**
     * On each notification, reads up to buffer_size shorts into the shared audioData and passes
     * them on; prepareRecorder must have set buffer_size and audioData first.
     */
    private AudioRecord.OnRecordPositionUpdateListener mRecordPositionUpdateListener = new AudioRecord.OnRecordPositionUpdateListener()
    {
        @Override
        public void onMarkerReached(AudioRecord record)
        {
            Log.i(TAG, "onMarkerReached");
        }

        @Override
        public void onPeriodicNotification(AudioRecord record)
        {
            try
            {
                bytesRead = record.read(audioData, 0, buffer_size);
                if (bytesRead > 0 && mRecordEvent != null)
                    mRecordEvent.AudioDataReady(audioData, bytesRead);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    /**
     * setThreadPriority applies to the thread that calls the constructor, not to the capture
     * threads.
     */
    public AudioRecorder(IAudioRecordEvent recordEvent) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        mRecordEvent = recordEvent;
    }

    private void startAudioRecording()
    {
        try {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        // The MediaRecorder writes its encoded output to the write end of the
                        // pipe, and this thread reads it back from the read end.
                        ParcelFileDescriptor[] descriptors = ParcelFileDescriptor.createPipe();
                        ParcelFileDescriptor parcelRead = new ParcelFileDescriptor(descriptors[0]);
                        ParcelFileDescriptor parcelWrite = new ParcelFileDescriptor(descriptors[1]);
                        InputStream is = null;

                        is = new ParcelFileDescriptor.AutoCloseInputStream(parcelRead);

                        recorder = new MediaRecorder();
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        recorder.setOutputFile(parcelWrite.getFileDescriptor());
                        recorder.prepare();
                        recorder.start();

                        int read;
                        // Each chunk holds up to buff.length bytes; a single read may return
                        // fewer.
                        byte[] buff = new byte[4806];
                        while (true) {
                            read = is.read(buff, 0, buff.length);
                            // A return of -1 means the write end of the pipe was closed, which
                            // ends the loop.
                            if (read == -1) {
                                break;
                            }
                            // bo collects every byte read, alongside the per-chunk callbacks.
                            bo.write(buff, 0, read);
                            if (mRecordEvent != null && read > 0)
                                mRecordEvent.AudioDataReady(buff, read);
                            // A fresh array after each callback leaves the array just passed
                            // unchanged if the listener keeps it.
                            buff = new byte[4806];
                        }

                        bo.flush();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            thread.start();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Stops and releases the pipe-fed MediaRecorder; the static field still points to the released
     * object.
     */
    private void stopAudioRecording()
    {
        try
        {
            if (recorder != null)
            {
                recorder.stop();
                recorder.reset();
                recorder.release();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Stops any capture first, then sizes audioData to the minimum buffer size counted in shorts,
     * so it holds twice as many bytes as that minimum.
     */
    private void prepareRecorder()
    {
        try
        {
            Stop();
            min_buffer_size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            samplePeriod = 44100;
            audioData = new short[min_buffer_size];
            buffer_size = min_buffer_size;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Each call starts a new capture thread; all such threads read the same static mCapture, so a
     * single Stop ends every one.
     */
    public synchronized void Start() {

        try {
            mCapture = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    AudioRecord audioRecord = null;
                    // mCapture was set by Start before this thread ran, so a Stop in between ends it.
                    try {
                        int sampleRate = 44100;
                        int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
                        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

                        int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfiguration, audioFormat);

                        // A local array that shadows the static audioData. Four times the minimum
                        // in shorts is eight times it in bytes, which is the whole record buffer:
                        // a minimum of 4096 bytes gives 16384 shorts, or 32768 bytes.
                        short[] audioData = new short[minBufSize * 4];
                        AudioRecord newRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfiguration, audioFormat, minBufSize * 8);

                        // An AudioRecord that failed to initialise is released at once and
                        // audioRecord stays null, so the finally block has nothing to stop.
                        if (newRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                            newRecord.release();
                        } else {
                            audioRecord = newRecord;
                        }

                        if (audioRecord != null) {
                            audioRecord.startRecording();
                        }

                        // The loop also ends when AppShared.gVideoStatus becomes 1, and the
                        // finally block then frees the microphone.
                        while (mCapture && AppShared.gVideoStatus != 1) {
                            // read blocks until data is available and returns a count of shorts,
                            // which is the count the listener receives.
                            int bufferReadResult = audioRecord.read(audioData, 0, audioData.length);

                            if (mRecordEvent != null && bufferReadResult > 0)
                                mRecordEvent.AudioDataReady(audioData, bufferReadResult);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (audioRecord != null) {
                            audioRecord.stop();
                            audioRecord.release();
                        }
                    }
                }
            });
            thread.start();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Clearing mCapture ends every Start and RecordThread loop at its next check; mRecorder is set
     * only by RecordThread.
     */
    public synchronized void Stop()
    {
        try
        {
            mCapture = false;
            if (mRecorder != null)
            {
                try
                {
                    mRecorder.stop();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                mRecorder.release();
                mRecorder=null;
            }

            mRecordThread = null;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Needs prepareRecorder to have set min_buffer_size, audioData and buffer_size before it runs,
     * and mCapture to be true, or its wait loop ends at once.
     */
    private class RecordThread extends Thread
    {
        public void run()
        {
            try
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

                mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min_buffer_size);
                // Asks for a notification every min_buffer_size frames, and each one calls the
                // listener below.
                mRecorder.setPositionNotificationPeriod(min_buffer_size);   //notification period, size of buffer

                mRecorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener()
                {
                    @Override
                    public void onMarkerReached(AudioRecord record)
                    {
                    }

                    @Override
                    public void onPeriodicNotification(AudioRecord record)
                    {
                        bytesRead = record.read(audioData, 0, buffer_size);
                        if (mRecordEvent != null && bytesRead > 0)
                            mRecordEvent.AudioDataReady(bufferBytes, bytesRead);

                    }
                });

                mRecorder.startRecording();
                if( mRecorder.getState() != AudioRecord.STATE_INITIALIZED )
                {
                    mRecorder.release();
                    mRecorder = null;
                    mCapture = false;
                }
                bytesRead = mRecorder.read(audioData, 0, buffer_size);  //initial read
                // Spins until Stop clears mCapture; meanwhile capture happens in the notification
                // callbacks.
                while (mCapture) {}

                //recorder is meant to be "stopped" by calling "stop" method
                if (mRecorder != null)
                {
                    mRecorder.stop();
                    mRecorder.release();
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
