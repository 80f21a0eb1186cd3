/*
 * Waits for a payment notification over a Socket.IO websocket. The constructor fills the shared
 * IO.Options with a websocket-only transport, ten reconnection attempts and an OkHttp client that
 * checks certificates against the platform trust store. start() puts the access token in the
 * connection query, registers handlers and connects. On each connect it emits the sale token on
 * "payment", and the handlers pass the first argument of a "payment" event, or the "connect_error"
 * text, to the listener. createSocket() runs such a session in a second instance whose listener
 * sends the results to native code, and stop() shuts down both that instance and this one.
 */
package ru.cynelin.shawarma.newPay;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPay {

    private final String TAG = getClass().getSimpleName();

    private PaymentListener listener;
    /**
     * One options object per instance: the constructor fills transport and TLS settings, and every
     * start() call overwrites query.
     */
    private final IO.Options options = new IO.Options();
    private Socket socket;
    /**
     * Child instance created by createSocket. It stays set after it stops, and stop() or the next
     * createSocket stops it again.
     */
    private NewPay created;

    /**
     * First X509TrustManager offered by the default factory; it stays null if the lookup throws
     * first.
     */
    X509TrustManager trustManager;

    public NewPay() {
        options.transports = new String[]{"websocket"};
        // When all ten attempts fail, "reconnect_failed" fires and its handler calls stop().
        options.reconnectionAttempts = 10;

        // Проверка сертификатов средствами платформы
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the system's default trusted
            // certificates.
            trustManagerFactory.init((KeyStore) null);
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers, so no client certificate is presented, and the null SecureRandom
            // leaves the default source.
            sslContext.init(null, new TrustManager[]{trustManager}, null);

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .build();
            options.callFactory = okHttpClient;
            // The same client serves both the HTTP requests and the websocket connection.
            options.webSocketFactory = okHttpClient;

       } catch (Exception e) {
           // The failure is only logged and the object is still built, keeping the transport and
           // attempt settings made earlier.
           Log.e(TAG, "NewPay() Ops! " + e.getMessage());
        }
    }

    public boolean start(String url, String accessToken, String saleToken) {
        Log.i(TAG, "Call start url: " + url + " accessToken: ***" + " saleToken: " + saleToken);
        // The token travels in the handshake query string.
        options.query = "access_token=" + accessToken;
        boolean started = true;
        try {
            // Built before the socket, so a JSONException skips both the handler setup and
            // connect().
            final JSONObject subscription = new JSONObject().put("sale_token", saleToken);
            socket = IO.socket(url, options);
            socket.on("connecting", args -> Log.i(TAG, "Connecting..."))
                    .on("disconnect", args -> Log.i(TAG, "Disconnect " + Arrays.toString(args)))
                    .on("connect", args -> {
                        Log.i(TAG, "Connect: " + socket.connected());
                        // Sent on every connect, so a session after a reconnect gets the sale token too.
                        socket.emit("payment", subscription);
                    })
                    .on("message", args -> Log.i(TAG, "Message: " + Arrays.toString(args)))
                    .on("reconnect", args -> Log.w(TAG, "Reconnect: " + Arrays.toString(args)))
                    .on("reconnect_attempt", args -> Log.w(TAG, "Reconnection attempt: " + Arrays.stream(args).findFirst().orElse("X")))
                    .on("reconnect_failed", args -> {
                        Log.w(TAG, "Reconnection failed: " + Arrays.toString(args));
                        stop();
                    })
                    .on("reconnect_error", args -> Log.w(TAG, "Reconnection error: " + Arrays.toString(args)))
                    .on("connect_error", args -> {
                        Log.e(TAG, "Connection error: " + Arrays.toString(args));
                        // Sends an empty string when the event has no arguments. listener is
                        // called without a null check, so setListener must come before start().
                        listener.onConnectionError(args.length > 0 ? args[0].toString() : "");
                    })
                    .on("payment", args -> {
                        if (args.length > 0) {
                            Log.i(TAG, "Payment Event: " + args[0].toString());
                            listener.onPaymentComplete(args[0].toString());
                        } else {
                            // An empty payment event is only logged, and the listener is not
                            // called.
                            Log.w(TAG, "Payment Event has empty array");
                        }
                    });
        } catch (JSONException | URISyntaxException e) {
            Log.e(TAG, "start Ops! " + e.getMessage());
            started = false;
        }
        if (started) {
            // Runs only after every handler is registered, so no early event reaches the socket
            // without a handler.
            socket.connect();
        }
        Log.i(TAG, "createSocket " + (started ? "success" : "failed!"));
        return started;
    }
    public void stop() {
        Log.i(TAG, "Call stop()");
        // Stops the child first so that its callbacks end as well.
        if (created != null) {
            created.stop();
        }
        if (socket != null) {
            // off() removes every registered handler, including the reconnect ones, before
            // disconnecting, so no callback fires during or after teardown.
            socket.off();
            socket.disconnect();
        }
    }
    public NewPay setListener(PaymentListener l) {
        this.listener = l;
        // Returns this so that start can be chained, as createSocket does.
        return this;
    }

    /**
     * Starts a separate NewPay, not this one, kept so that stop() (or the next createSocket) stops
     * it. Each callback stops that instance, so it handles only the first payment or connection
     * error.
     */
    public boolean createSocket(String url, String accessToken, String saleToken) {
        if (created != null) {
            // Stopping the previous child first leaves at most one live child socket.
            created.stop();
        }
        // The local named socket shadows the field and refers to the child NewPay, not to a
        // Socket.
        final NewPay socket = created = new NewPay();
        boolean started = socket.setListener(new PaymentListener() {
            @Override
            public void onPaymentComplete(String data) {
                Log.i(TAG, "PaymentEvent: " + data);
                sendPaymentEventToModel(data);
                socket.stop();
            }

            @Override
            public void onConnectionError(String data) {
                Log.e(TAG, "ConnectionError: " + data);
                sendConnectionErrorEventToModel(data);
                socket.stop();
            }
        }).start(url, accessToken, saleToken);

        // Reports the child's start result; on false the child is still kept in created.
        Log.i(TAG, "createSocket " + (started ? "success" : "failed!"));
        return started;
    }
    /**
     * Static native methods, so no instance is passed; their bodies live in a native library bound
     * through JNI.
     */
    private static native void sendPaymentEventToModel(String data);
    private static native void sendConnectionErrorEventToModel(String data);
}
