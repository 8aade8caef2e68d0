/*
 * Holds timestamped video and audio packets in two bounded queues and replays each stream on its
 * own handler thread, spacing frames by the timestamp gap to the next packet. Video waits until
 * bufferThreshold packets are queued before it plays (primed) and reports buffering changes. Audio
 * plays only after video has primed, and it is delayed or trimmed to stay near the last video
 * timestamp. start() creates the threads and handlers that the runnables and enqueue methods post
 * to, and stop() cancels pending posts and quits both threads.
 */
package com.library.playback.stream;

import android.os.Handler;
import android.os.HandlerThread;

import com.library.util.TimeUtils;

import java.util.concurrent.ArrayBlockingQueue;

public class JitterBuffer {

    private FrameCallback frameCallback;
    private BufferStateListener stateListener;

    private ArrayBlockingQueue<Packet> videoQueue = new ArrayBlockingQueue<>(300);
    private ArrayBlockingQueue<Packet> voiceQueue = new ArrayBlockingQueue<>(300);

    private HandlerThread videoThread;
    private HandlerThread voiceThread;

    private Handler videoHandler;
    private Handler voiceHandler;

    private boolean running = false;
    private boolean primed = false;

    private int lastVideoTimestamp;

    /**
     * Video must have this many queued packets to leave buffering; the backlog limits at 95 and 96
     * are offsets from it.
     */
    private int bufferThreshold = 6;//JITTER缓冲帧数

    /**
     * Set when a runnable finds nothing to play and does not repost itself; only the matching
     * enqueue method reposts it.
     */
    private boolean videoStarved = false;
    private boolean voiceStarved = false;

    private int videoDelayMs = 0;
    private int voiceDelayMs = 0;

    public void setFrameCallback(FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    private Runnable videoRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // Video does not repost itself here. With fewer than bufferThreshold packets it goes
            // idle until enqueueVideo restarts it. Otherwise it primes and reposts at once to
            // begin playback.
            if (!primed || videoQueue.isEmpty()) {
                if (videoQueue.size() < bufferThreshold) {
                    primed = false;
                    if (stateListener != null) {
                        stateListener.onBufferingChanged(true);//开始缓冲
                    }
                    videoStarved = true;
                } else {//有足够帧进入缓冲
                    if (stateListener != null) {
                        stateListener.onBufferingChanged(false);//退出缓冲
                    }
                    primed = true;
                    videoHandler.post(this);
                }
            } else {
                Packet next = videoQueue.poll();
                //当前帧和下一帧的时间差
                if (!videoQueue.isEmpty()) {
                    //最小20ms(50fps)最大200ms(5fps)
                    videoDelayMs = Math.max(20, Math.min(200, videoQueue.peek().getTimestamp() - next.getTimestamp()));
                } else {
                    // A delay of 0 reposts at once, and that run finds the queue empty and drops
                    // back into buffering.
                    videoDelayMs = 0;
                }
                // With more than 11 packets queued, playback runs 10 ms faster to drain the
                // backlog, and any excess over 41 packets is dropped oldest first.
                if (videoQueue.size() > bufferThreshold + 5) {
                    while (videoQueue.size() > bufferThreshold + 35) {
                        videoQueue.poll();//超过最大缓冲数 踢出
                    }
                    videoHandler.postDelayed(this, videoDelayMs - 10);
                } else {
                    videoHandler.postDelayed(this, videoDelayMs);
                }
                // The audio runnable on the other thread reads this value to measure drift between
                // the streams.
                lastVideoTimestamp = next.getTimestamp();
                if (frameCallback != null) {
                    frameCallback.onVideoData(next.getData());
                }
            }
        }
    };

    private Runnable voiceRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // Audio has no threshold of its own and depends on primed, which only the video
            // runnable sets.
            if (!primed || voiceQueue.isEmpty()) {
                voiceStarved = true;
            } else {
                Packet next = voiceQueue.poll();
                //当前帧和下一帧的时间差
                if (!voiceQueue.isEmpty()) {
                    //最小1ms 最大80ms
                    voiceDelayMs = Math.max(1, Math.min(80, voiceQueue.peek().getTimestamp() - next.getTimestamp()));
                } else {
                    voiceDelayMs = 0;
                }
                // With audio at 1250 and video at 1100, the gap is 150, so audio waits 10 ms
                // longer to let video catch up.
                if (next.getTimestamp() - lastVideoTimestamp > 100) {//音频比视频快超过100毫秒,延迟播放
                    voiceHandler.postDelayed(this, voiceDelayMs + 10);
                } else if (lastVideoTimestamp - next.getTimestamp() > 100) {//视频比音频快超过100毫秒,清帧
                    // If audio trails by more than 300, queued audio is discarded up to and
                    // including the first packet within 110 ms of video. Either way, the next
                    // packet is posted without delay.
                    if (lastVideoTimestamp - next.getTimestamp() > 300) {
                        while (!voiceQueue.isEmpty()) {
                            Packet p = voiceQueue.poll();
                            if (lastVideoTimestamp - p.getTimestamp() < 110) {
                                break;
                            }
                        }
                    }
                    voiceHandler.post(this);
                } else {
                    voiceHandler.postDelayed(this, voiceDelayMs);//正常解码音频
                }
                // The packet polled at 120 is still delivered, even when later audio was just
                // discarded.
                if (frameCallback != null) {
                    frameCallback.onAudioData(next.getData());
                }
            }
        }
    };

    public void enqueueVideo(int timestamp, byte[] data) {
        TimeUtils.offer(videoQueue, new Packet(timestamp, data));
        if (videoStarved) {
            // Starved video restarts only with a full threshold of packets, so each resume begins
            // with a filled buffer.
            if (videoQueue.size() >= bufferThreshold) {
                videoStarved = false;
                videoHandler.post(videoRunnable);
            }
        }
    }

    public void enqueueVoice(int timestamp, byte[] data) {
        TimeUtils.offer(voiceQueue, new Packet(timestamp, data));
        // Any single new audio packet restarts audio, but only once video has primed.
        if (voiceStarved && primed) {
            voiceStarved = false;
            voiceHandler.post(voiceRunnable);
        }
    }

    /**
     * JITTER缓冲开始
     */
    public void start() {
        // Leftover packets from an earlier session are discarded, and fresh threads are created on
        // each call.
        videoQueue.clear();
        voiceQueue.clear();
        running = true;
        videoThread = new HandlerThread("VideoPlayer");
        voiceThread = new HandlerThread("VoicePlayer");
        videoThread.start();
        voiceThread.start();
        videoHandler = new Handler(videoThread.getLooper());
        voiceHandler = new Handler(voiceThread.getLooper());
        videoHandler.post(videoRunnable);
        voiceHandler.post(voiceRunnable);
    }

    public void release() {
        // Queues keep draining after this call, but frames are no longer delivered because the
        // callbacks are checked for null.
        stateListener = null;
        frameCallback = null;
    }

    /**
     * JITTER缓冲停止
     */
    public void stop() {
        running = false;
        // Calling stop before start has no effect, because the threads only exist after start.
        if (videoThread != null) {
            videoHandler.removeCallbacksAndMessages(null);
            voiceHandler.removeCallbacksAndMessages(null);
            videoThread.quitSafely();
            voiceThread.quitSafely();
        }
    }

    public void setStateListener(BufferStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Pairs a payload with its stream timestamp, and differences between timestamps are used
     * directly as milliseconds of delay.
     */
    private class Packet {

        private byte[] data;

        private int timestamp;

        public byte[] getData() {
            return data;
        }

        public int getTimestamp() {
            return timestamp;
        }

        private Packet(int timestamp, byte[] data) {
            this.timestamp = timestamp;
            this.data = data;
        }

    }

}
