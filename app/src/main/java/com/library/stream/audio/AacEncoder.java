/*
 * Encodes 16-bit stereo 44.1 kHz PCM to AAC LC with a MediaCodec. Each frame goes to an MP4 muxer
 * as a raw sample and to an EncodedSink with an ADTS header in front. The muxer is started and
 * stopped apart from the codec. encode runs once per PCM block: it queues the block and drains
 * whatever output is ready.
 */
package com.library.stream.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.library.callback.MuxerListener;
import com.library.stream.muxer.Mp4Muxer;
import com.library.stream.sink.EncodedSink;
import com.library.util.AudioUtils;
import com.library.util.TimeUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AacEncoder {
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaFormat format;
    private int inputIndex;
    private int outputIndex;

    private Mp4Muxer muxer;
    private EncodedSink sink;

    public AacEncoder(int bitRate, int maxInputSize, EncodedSink sink, String name) {
        this.sink = sink;
        muxer = new Mp4Muxer(name);
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            e.printStackTrace();
        }

        format = new MediaFormat();

        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Doubles the limit the caller passes, which is the recorder's read buffer size, so any
        // block that is read fits in one input buffer.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize * 2);
    }

    public void start(){
        // Configuring here and not in the constructor lets start follow stop, because a stopped
        // MediaCodec returns to the uninitialized state and must be configured again.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    public void startMuxer(){
        muxer.start();
    }

    public void stop(){
        codec.stop();
    }

    public void stopMuxer(){
        muxer.stop();
    }

    public void encode(byte[] data, int len) {
        try {
            // With a zero timeout the PCM block is skipped when no input buffer is free, but the
            // output below is still drained.
            inputIndex = codec.dequeueInputBuffer(0);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                inputBuffer.clear();
                inputBuffer.put(data, 0, len);
                codec.queueInputBuffer(inputIndex, 0, len, TimeUtils.presentationTimeUs(), 0);
            }

            outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);

            // The format is handed to the muxer. Because this index is negative, the drain loop is
            // also skipped for this call.
            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == outputIndex){
                muxer.setFormat(codec.getOutputFormat());
            }

            while (outputIndex >= 0) {
                ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                // The codec-config buffer is no frame: the muxer has it from the format already.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // the first 7 bytes hold the ADTS header
                    byte[] aac = new byte[bufferInfo.size + 7];
                    AudioUtils.addAdtsHeader(aac,aac.length);
                    outputBuffer.get(aac,7,bufferInfo.size);
                    muxer.writeSample(outputBuffer,bufferInfo);
                    sink.accept(aac);
                }
                codec.releaseOutputBuffer(outputIndex, false);
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setListener(MuxerListener listener){
        muxer.setListener(listener);
    }

}
