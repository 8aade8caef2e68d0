package com.library.util;

public class AudioUtils {

    /** Writes a 7-byte ADTS header (AAC LC, 44.1 kHz, stereo) for a frame of packetLen bytes, header included. */
    public static void addAdtsHeader(byte[] packet, int packetLen) {
        int profile = 2; // AAC LC
        int freqIdx = 4; // 44.1 kHz
        int chanCfg = 2; // stereo
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    /** Multiplies each 16-bit little-endian sample in place, clamped to the 16-bit range. */
    public static void applyVolume(byte[] pcm, int multiple) {
        if (multiple == 1) {
            return;
        }
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)) * multiple;
            sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
    }
}
