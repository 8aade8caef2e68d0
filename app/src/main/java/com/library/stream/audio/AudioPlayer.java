/*
 * Plays decoded PCM through a streaming 44.1 kHz stereo 16-bit AudioTrack and owns the AacDecoder
 * that feeds it: the sink sends AAC to the decoder, and the decoder calls write with PCM. start
 * and stop switch the track and the decoder together, and each acts only from the opposite play
 * state.
 */
package com.library.stream.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.library.callback.PcmSink;
import com.library.stream.sink.AudioSink;
import com.library.util.AudioUtils;

public class AudioPlayer implements PcmSink {

    private int volume;

    private AudioTrack track;
    private AacDecoder decoder;

    public AudioPlayer(AudioSink sink){
        int bufferSize = AudioTrack.getMinBufferSize(44100,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT);

        track = new AudioTrack(AudioManager.STREAM_MUSIC,44100,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT,bufferSize,AudioTrack.MODE_STREAM);
        decoder = new AacDecoder();
        sink.setAacSink(decoder);

        decoder.setListener(this);
    }

    public void setVolume(int volume){
        // Clamps to 1..8, so 0 becomes 1 and 12 becomes 8, before write scales the samples in
        // place.
        this.volume = Math.max(1, Math.min(8,volume));
    }

    public void start(){
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
            track.play();
            decoder.resume();
        }
    }

    public void stop(){
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            // The decoder is disabled before the track stops, and write also drops PCM unless the
            // track is playing.
            decoder.disable();
            track.stop();
        }
    }

    @Override
    public void write(byte[] pcm) {
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
            AudioUtils.applyVolume(pcm,volume);
            track.write(pcm,0,pcm.length);
        }
    }

    public void release() {
        if (track != null) {
            track.release();
            track = null;
        }
        decoder.release();
    }
}
