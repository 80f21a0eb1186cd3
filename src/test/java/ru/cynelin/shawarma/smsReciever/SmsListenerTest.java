package ru.cynelin.shawarma.smsReciever;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class SmsListenerTest {

    @Test
    public void startReportsStartedOncePlayServicesStartsTheRetriever() throws Exception {
        // The model calls this private method through JNI from its own thread, while Android's
        // main thread (here the test thread) runs the looper that delivers the task's result.
        Method start = SmsListener.class.getDeclaredMethod("startSmsListener", Context.class);
        start.setAccessible(true);
        SmsListener listener = new SmsListener();
        CompletableFuture<Object> result = CompletableFuture.supplyAsync(() -> {
            try {
                return start.invoke(listener, RuntimeEnvironment.getApplication());
            } catch (ReflectiveOperationException e) {
                return e;
            }
        });
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, result.get());
    }
}
