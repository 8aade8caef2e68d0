package com.pribetix.emergency.room;

import android.media.AudioRecord;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's microphone for the live-voice test: it hears a steady tone (bytes 0x5A), a 20 ms block per read. It
 * stands in for Robolectric's, whose minimum buffer size leaves the channel count out (22050 bytes at 44.1 kHz), which
 * a stereo AudioRecord then refuses, as no device's would be.
 */
@Implements(AudioRecord.class)
public class ToneMicrophone {
    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        return sampleRateInHz / 50 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            return 0;
        }
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0x5A);
        return sizeInBytes;
    }

    @Implementation
    protected boolean native_setInputDevice(int deviceId) {
        return true;
    }
}
