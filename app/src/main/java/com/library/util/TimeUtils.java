package com.library.util;

import java.util.concurrent.ArrayBlockingQueue;

public class TimeUtils {

    /** Queues the item; when the queue is full the oldest item is dropped to make room. */
    public static <T> void offer(ArrayBlockingQueue<T> queue, T item) {
        while (!queue.offer(item)) {
            queue.poll();
        }
    }

    /** Presentation time for an encoder input buffer, in microseconds. */
    public static long presentationTimeUs() {
        return System.nanoTime() / 1000;
    }
}
