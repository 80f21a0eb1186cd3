package ru.rutoken.samples.findobjects;

import android.util.Log;

import java.util.List;

/** Stand-in for the Rutoken SDK find-objects sample: logs the containers found on a token. */
public final class FindObjectsSample {
    private static final String TAG = "RutokenSamples";

    private FindObjectsSample() {
    }

    public static void printContainerInfo(List<Container> containers) {
        Log.d(TAG, containers.size() + " containers");
        for (Container container : containers) {
            Log.d(TAG, container.toString());
        }
    }
}
