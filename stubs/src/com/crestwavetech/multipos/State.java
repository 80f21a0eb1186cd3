package com.crestwavetech.multipos;

/**
 * Stand-in for the MultiPos driver's state: STOPPED until started with a device, STARTING while the
 * link comes up, READY for requests, RUNNING while a request is being served.
 */
public enum State {
    STOPPED, STARTING, READY, RUNNING
}
