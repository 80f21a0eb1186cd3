package ru.cynelin.shawarma.servers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the events server EventsClient reads: plain TCP on 127.0.0.1 (port 0 takes a free
 * one). Each client that connects gets the given messages in order, one write each, 200 ms apart
 * (with no delimiter between them), and every ping byte '!' it sends is answered with
 * "!". close() stops it and drops its clients, so the client has to reconnect.
 */
public class EventsServer implements AutoCloseable {
    private static final long MESSAGE_GAP_MS = 200;

    private final ServerSocket serverSocket = new ServerSocket();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final String[] messages;
    private final Thread acceptor = daemon(this::accept);

    public EventsServer(int port, String... messages) throws IOException {
        this.messages = messages;
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                clients.add(client);
                daemon(() -> answerPings(client)).start();
                daemon(() -> sendMessages(client)).start();
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    private void answerPings(Socket client) {
        try {
            InputStream in = client.getInputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == '!') {
                    write(client, "!");
                }
            }
        } catch (IOException closed) {
            // the client or close() ended the connection
        }
    }

    private void sendMessages(Socket client) {
        try {
            for (String message : messages) {
                write(client, message);
                Thread.sleep(MESSAGE_GAP_MS);
            }
        } catch (IOException | InterruptedException closed) {
            // the connection is gone
        }
    }

    private static void write(Socket client, String text) throws IOException {
        synchronized (client) {
            OutputStream out = client.getOutputStream();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static Thread daemon(Runnable job) {
        Thread thread = new Thread(job, "EventsServer");
        thread.setDaemon(true);
        return thread;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        try {
            // the port is free for a new server only once the blocked accept() has returned
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket client : clients) {
            client.close();
        }
    }
}
