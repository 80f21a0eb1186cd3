package com.crestwavetech.multipos;

/** Stand-in for the MultiPos driver's transaction outcome. */
public enum Result {
    SUCCESS, FAILURE
}
