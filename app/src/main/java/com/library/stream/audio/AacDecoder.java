/*
 * Decodes ADTS-framed AAC (LC, 44.1 kHz, stereo) into PCM with a MediaCodec started in the
 * constructor, and pushes each PCM chunk to a PcmSink. accept only decodes while resume has set
 * the enable flag, and disable and release clear it. release also frees the codec and drops the
 * listener, and clearing the flag keeps accept from calling into the freed codec.
 */
package com.library.stream.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.library.callback.AacSink;
import com.library.callback.PcmSink;
import com.library.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AacDecoder implements AacSink {
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int outputIndex;
    /**
     * Starts false, so frames passed to accept are ignored until resume is called.
     */
    private boolean bFlag = false;
    private PcmSink listener;

    public AacDecoder() {
        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS,1);
            // AudioSpecificConfig: AAC LC, 44.1 kHz, stereo
            byte[] aac = new byte[]{(byte) 0x12, (byte) 0x10};
            ByteBuffer csd = ByteBuffer.wrap(aac);
            mediaFormat.setByteBuffer("csd-0", csd);
            codec.configure(mediaFormat, null, null, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        codec.start();
    }

    public void setListener(PcmSink listener) {
        this.listener = listener;
    }

    public void decode(byte[] aac) {
        try {
            // A zero timeout means no waiting: when every input buffer is busy, the frame is
            // logged and dropped instead of being queued later.
            int inputIndex = codec.dequeueInputBuffer(0);
            if (inputIndex < 0) {
                Logger.log("dcoder_failure", "dcoder failure_VC");
                return;
            }
            ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
            inputBuffer.clear();
            inputBuffer.put(aac, 0, aac.length);
            // Every frame is queued with presentation time 0, and the output's timestamps are
            // never read.
            codec.queueInputBuffer(inputIndex, 0, aac.length, 0, 0);
            outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            // Drains every output buffer that is ready now. Any negative index, including
            // try-again-later or a format change, ends the loop until the next frame.
            while (outputIndex >= 0) {
                ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                // A fresh array per chunk lets the listener keep it after the codec buffer is
                // released.
                byte[] pcm = new byte[bufferInfo.size];
                outputBuffer.get(pcm);
                outputBuffer.clear();
                if (listener != null) {
                    listener.write(pcm);
                }
                codec.releaseOutputBuffer(outputIndex, false);
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void disable(){
        bFlag = false;
    }

    public void release() {
        bFlag = false;
        listener = null;
        codec.release();
        codec = null;
    }

    @Override
    public void accept(byte[] buff) {
        if (bFlag){
            decode(buff);
        }
    }

    public void resume() {
        bFlag = true;
    }
}
