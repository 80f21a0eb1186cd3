/*
 * Keeps a TCP connection to an event server, passes the JSON objects it sends to native model
 * code, and reconnects when the server stops answering. start connects and launches
 * HeartbeatThread, which every five seconds writes one byte to the socket and waits up to fifteen
 * seconds on the shared latch. MessageHandler reads the current socket on its own thread and
 * counts that latch down after each read. A failed write or an expired wait makes the heartbeat
 * call connect, which closes the old socket, opens a new one and starts a new MessageHandler; stop
 * only ends the heartbeat loop.
 */
package ru.cynelin.shawarma.eventsClient;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsClient {
    /**
     * Counted down after every read, so any data received, not only the ping reply, counts as an
     * answer; volatile so the reader thread sees each new latch.
     */
    public volatile CountDownLatch latch = new CountDownLatch(1);
    private static final String TAG = EventsClient.class.getSimpleName();
    private Socket socket;
    private MessageHandler messageHandler;
    private HeartbeatThread heartbeatThread;

    /**
     * Implemented in native code; receives each event text that parsed as JSON.
     */
    private static native void sendEventToModel(String event);

    private class HeartbeatThread extends Thread {
        /**
         * The loop checks it once per round, so after shutdown the thread can still run up to one
         * more sleep, ping and wait.
         */
        private boolean tryToReconnect;
        private long heartbeatDelayMillis;
        private String serverIp;
        private int serverPort;
        private Socket clientSocket;

        public HeartbeatThread(String serverIp, int serverPort, Socket clientSocket) {
            this.tryToReconnect = true;
            this.heartbeatDelayMillis = 5000;
            this.serverIp = serverIp;
            this.serverPort = serverPort;
            this.clientSocket = clientSocket;
        }

        @Override
        public void run() {
            Log.w(TAG, "[HeartbeatThread]\trun");
            tryToReconnect = true;

            while(tryToReconnect) {
                try {
                    sleep(heartbeatDelayMillis);
                    // A fresh latch each round, made before the ping so that its reply counts,
                    // keeps replies counted in earlier rounds from satisfying this wait.
                    latch = new CountDownLatch(1);
                    // Writes to the outer socket field, not clientSocket, so after a reconnect the
                    // ping goes to the newest connection.
                    socket.getOutputStream().write(0x21);
                    final boolean waitStatus = latch.await(15, TimeUnit.SECONDS);
                    if (!waitStatus) {
                        throw new IOException("[HeartbeatThread]\t" + "ping timeout!");
                    }
                } catch (IOException | InterruptedException e) {
                    Log.e(TAG, "[HeartbeatThread]\tOps! Server is offline: " + e.getMessage());
                    // Reconnecting happens inside the loop. If connect fails, the unconnected
                    // socket makes the next round's write fail too, so attempts repeat every five
                    // seconds plus up to fifteen for the connect timeout.
                    connect(serverIp, serverPort);
                }
            }
        }

        public void shutdown(){
            Log.w(TAG, "[HeartbeatThread]\tshutdown");
            tryToReconnect = false;
        }
    }

    private class MessageHandler extends Thread {
        private Socket clientSocket;
        private BufferedReader in;

        public MessageHandler(Socket clientSocket) {
            this.clientSocket = clientSocket;
        }

        private void read() throws IOException {
            // message is static, so it holds the last complete event read by any instance.
            message = "";
            int bytesRead;
            int limit = 1024;
            char[] buffer = new char[limit];
            StringBuilder event = new StringBuilder();
            int depth = 0;
            boolean inString = false, escaped = false;
            // Events are framed by their braces, whatever the reads: each complete JSON object is
            // passed to setEvent as one message; text outside an object (the '!' ping reply) is
            // skipped.
            while ((bytesRead = in.read(buffer)) != -1) {
                for (int i = 0; i < bytesRead; i++) {
                    char c = buffer[i];
                    if (depth == 0 && c != '{')
                        continue;
                    // The character is appended before the state update, so the closing brace is
                    // part of the event text.
                    event.append(c);
                    if (escaped)
                        escaped = false;
                    else if (inString) {
                        escaped = c == '\\';
                        // Braces inside strings are not counted: for {"a":"}"} the quoted brace
                        // leaves depth at 1, and only the final brace ends the event.
                        inString = c != '"';
                    } else if (c == '"')
                        inString = true;
                    else if (c == '{')
                        depth++;
                    else if (c == '}' && --depth == 0) {
                        message = event.toString();
                        setEvent(message);
                        event.setLength(0);
                    }
                }
                // Counted once per read, whether or not that read completed an event.
                latch.countDown();
            }
        }

        public void run() {
            try{
                Log.w(TAG, "[MessageHandler]\trun");
                in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                read();
                // Reached when the server closes the stream; the heartbeat then notices on its
                // next write or wait.
                in.close();
                clientSocket.close();
            }catch(IOException e){
                Log.e(TAG, "[MessageHandler]\tOps! " + e.getMessage());
            }
        }
    }

    public static String message = "";

    private void connect(String ip, int port) {
        Log.w(TAG, "[EventsClient]\tconnect ip: " + ip + " port: " + port);
        try {
            // The previous connection is closed, which also ends its MessageHandler.
            if (socket != null)
                socket.close();
            socket = new Socket();
            // Waits up to fifteen seconds; on failure the new unconnected socket stays in the
            // field and no handler is started.
            socket.connect(new InetSocketAddress(ip, port), 15000);
            Log.w(TAG, "[EventsClient]\tconnected");

            messageHandler = new MessageHandler(socket);
            messageHandler.start();
        } catch(IOException e) {
            Log.e(TAG, "[EventsClient]\tOps! " + e.getMessage());
        }
    }

    public void start(String ip, int port) {
        Log.w(TAG, "[EventsClient]\tstart");
        connect(ip, port);

        // The heartbeat starts even when the first connect failed, so it keeps retrying on its own
        // schedule.
        heartbeatThread = new HeartbeatThread(ip, port, socket);
        heartbeatThread.start();
    }

    public void stop() {
        Log.w(TAG, "[EventsClient]\tstop");
        // Only the heartbeat loop ends; the socket and its MessageHandler stay open.
        if(heartbeatThread != null)
            heartbeatThread.shutdown();
    }

    public void setEvent(String message) {
        try {
            // Parsing only checks that the message is valid JSON
            JSONObject json = new JSONObject(message);
            Log.d(TAG, "[EventsClient]\tsetEvent:\n" + message);
            sendEventToModel(message);

        }catch (JSONException err){
        }
    }
}
