/*
 * Captures stereo 16-bit PCM at 44.1 kHz from the voice-communication microphone source and feeds
 * it to an AacEncoder on a background TaskThread, tracking a loudness level along the way. start
 * prepares the encoder, begins recording and launches the read loop; stop halts recording, which
 * ends that loop. The encoder starts and stops on the loop's thread, so it never stops mid-encode.
 * pause and release start and stop the encoder's muxer.
 */
package com.library.stream.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.library.callback.MuxerListener;
import com.library.stream.sink.EncodedSink;
import com.library.util.Logger;
import com.library.util.TaskThread;

public class AudioRecorder {

    private TaskThread executor;
    private AudioRecord recorder;
    private AacEncoder encoder;

    private int bufferSize;
    private double level;

    public AudioRecorder(int bitRate, EncodedSink sink, String name) {
        executor = null;
        level = 0.0;
        bufferSize = AudioRecord.getMinBufferSize(44100,AudioFormat.CHANNEL_IN_STEREO,AudioFormat.ENCODING_PCM_16BIT);
        // The same minimum buffer size sets the length of each read and, through the encoder, its
        // input buffer limit.
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,44100,AudioFormat.CHANNEL_IN_STEREO,AudioFormat.ENCODING_PCM_16BIT,bufferSize);
        executor = new TaskThread();
        encoder = new AacEncoder(bitRate, bufferSize, sink, name);
    }

    private void readLoop() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] stream = new byte[bufferSize];
                // The loop ends once stop changes the recording state, so each start launches one
                // new loop task.
                while (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    int len = recorder.read(stream, 0, bufferSize);
                    // Zero and the error codes are skipped. len counts bytes, so len / 2 is the
                    // number of 16-bit values: 3528 bytes give 1764 samples.
                    if (len != AudioRecord.ERROR_INVALID_OPERATION
                            && len != AudioRecord.ERROR_BAD_VALUE
                            && len != 0
                            && len != AudioRecord.ERROR) {
                        encoder.encode(stream, len);
                        updateLevel(stream, len / 2);
                    }
                }
                Logger.log("interrupt_Thread", "speak关闭线程");
            }
        });
    }

    public void stop() {
        if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
            executor.execute(encoder::stop);
        }
    }


    public void release() {
        encoder.stopMuxer();
    }

    public void start() {
        if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
            executor.execute(encoder::start);
            // The loop runs after the encoder is ready, and recording starts before it is launched,
            // so the loop's state check passes on its first test.
            recorder.startRecording();
            readLoop();
        }
    }

    public void pause() {
        encoder.startMuxer();
    }

    // mean absolute amplitude of 16-bit little-endian samples
    private void updateLevel(byte[] pcm, int size) {
        long sum = 0L;
        for (int i = 0; i < size; ++i) {
            int low = pcm[i * 2] & 255;
            int high = pcm[i * 2 + 1] & 255;
            short short16 = (short) (high << 8 | low);
            sum += Math.abs(short16);
        }

        level = (double) sum / size;
    }

    // level in decibels, clamped to the 16-bit range
    public int getLevel() {
        // Clamping to 1..32767 keeps the result in 0..90: a level of 1000 gives 60, and a level of
        // 0 gives 0.
        return (int) (20.0D * Math.log10(Math.max(1.0D, Math.min(32767.0D, level))));
    }

    public void setListener(MuxerListener listener){
        encoder.setListener(listener);
    }
}
