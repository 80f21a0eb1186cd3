package ru.rutoken.rttransport;

import android.content.Context;

/**
 * Stand-in for the Rutoken SDK's transport to PC/SC readers: observers learn when a reader is
 * added or removed. The stand-in device behind it is {@code RtPcscBridge}.
 */
public interface RtTransport {

    void addPcscReaderObserver(PcscReaderObserver observer);

    void removePcscReaderObserver(PcscReaderObserver observer);

    void finalize(Context context);

    interface PcscReaderObserver {
        void onReaderAdded(PcscReader reader);

        void onReaderRemoved(PcscReader reader);
    }

    final class PcscReader {
        public final String name;

        public PcscReader(String name) {
            this.name = name;
        }
    }
}
