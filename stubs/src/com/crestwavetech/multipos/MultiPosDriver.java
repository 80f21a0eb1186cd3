package com.crestwavetech.multipos;

import android.content.Context;

/** Stand-in for the MultiPos driver's entry point: hands out a pinpad driver for the context. */
public final class MultiPosDriver {

    private MultiPosDriver() {
    }

    public static RxMultipos getRxMultipos(Context context) {
        return new RxMultipos(context);
    }
}
