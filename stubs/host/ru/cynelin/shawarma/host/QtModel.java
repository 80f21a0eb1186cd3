package ru.cynelin.shawarma.host;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Qt application's model, the native side that the project's
 * {@code native ...ToModel} methods call into. The shadows beside this class forward each call
 * here; it is recorded with its arguments in one shared log and logged, so a run shows what
 * reached the model. It does nothing else.
 */
public final class QtModel {

    private static final String TAG = "QtModel";

    /** One call into the model: the native method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private QtModel() {
    }

    static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (calls) {
            calls.add(call);
            calls.notifyAll();
        }
        Log.i(TAG, call.toString());
        System.out.println("model <- " + call);
    }

    /** The calls recorded so far, oldest first. */
    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The recorded calls of one native method, oldest first. */
    public static List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls()) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    /** Waits up to timeoutMs until the method has been called count times; returns its calls. */
    public static List<Call> await(String name, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (calls) {
            while (calls(name).size() < count && System.currentTimeMillis() < end) {
                calls.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        return calls(name);
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }
}
