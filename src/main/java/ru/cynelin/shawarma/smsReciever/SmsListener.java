/*
 * Starts the Google Play Services SMS Retriever and turns its asynchronous start result into a
 * blocking true or false answer. The private method holds the monitor of the shared state-machine
 * object, calls start, then waits on that same monitor. The success or failure listener registered
 * by start takes the monitor, records the outcome in the flag and calls notify to wake the waiter.
 * The flag is reset to false before each start, so a wait that ends by timeout reports failure.
 */
package ru.cynelin.shawarma.smsReciever;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class SmsListener {
    private static final String TAG = SmsListener.class.getSimpleName();

    /**
     * Общий интерфейс конечного автомата смс ретривера.
     */
    public interface SmsRetrieverTaskInterface {
        void start(Context context);
        boolean isStarted();
    }

    /**
     * Иницилизация клиента функцией getClient.
     */
    private SmsRetrieverTaskInterface m_smsRetrieverTask = new SmsRetrieverTaskInterface() {
        // Written by the task listeners and read by startSmsListener after its wait; stays false
        // until a success callback arrives.
        private boolean m_isStarted = false;
        private Task<Void> m_task = null;

        @Override
        public void start(Context context) {
            m_isStarted = false;

            // startSmsRetriever returns at once; the outcome arrives later through the listeners
            // below.
            m_task = SmsRetriever.getClient(context).startSmsRetriever();
            m_task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    synchronized (m_smsRetrieverTask) {
                        Log.i(TAG, "startSmsListener: API successfully started");
                        m_isStarted = true;
                        m_smsRetrieverTask.notify();
                    }
                }
            });
            m_task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    synchronized (m_smsRetrieverTask) {
                        Log.e(TAG, "startSmsListener: Fail to start API");
                        m_isStarted = false;
                        m_smsRetrieverTask.notify();
                    }
                }
            });
        }

        @Override
        public boolean isStarted() {
            return m_isStarted;
        }
    };

    /**
     * Запустить слушатель смс на уровне Google Play Services.
     * @param context - контекст для получения клиента SmsRetriever.
     * @return true, если API запущен.
     */
    @SuppressWarnings("unused")
    private boolean startSmsListener(Context context) {
        Log.i(TAG, "startSmsListener");

        boolean result = false;
        try {
            synchronized (m_smsRetrieverTask) {
                m_smsRetrieverTask.start(context);
                // wait releases the monitor so the listeners can enter their synchronized blocks;
                // it returns on notify or after 10,000 ms, whichever comes first.
                m_smsRetrieverTask.wait(10 * 1000);
                result = m_smsRetrieverTask.isStarted();
            }
        } catch (Exception e) {
            Log.e(TAG, "startSmsListener: Ops! " + e.getMessage());
        }

        Log.i(TAG, "startSmsListener: " + (result ? "success" : "failed!"));
        return result;
    }
}
