package com.crestwavetech.multipos;

/** Stand-in for the MultiPos driver's pinpad protocol choice (one per pinpad maker). */
public enum Mode {
    SKYPOS, INGENICO, SBERBANK
}
