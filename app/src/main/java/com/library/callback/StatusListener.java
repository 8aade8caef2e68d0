package com.library.callback;

/** Handed to the voice sinks by the pipeline builders; the sinks keep it for their owner. */
public interface StatusListener {
}
