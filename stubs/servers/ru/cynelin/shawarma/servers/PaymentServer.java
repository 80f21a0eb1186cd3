package ru.cynelin.shawarma.servers;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the NewPay payment server: socket.io (websocket transport) on 127.0.0.1 and a free
 * port, hosted by Jetty. It refuses (403) clients whose query lacks its access_token and answers a
 * "payment" request with a "payment" event carrying the request's sale_token once that sale is paid
 * (pay): at once if it already is, else when it is. dropConnections() closes every connection, as a
 * network drop does, and forgets their requests; the server stays up for the reconnects.
 */
public class PaymentServer implements AutoCloseable {
    private final Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
    private final EngineIoServer engineIo;
    private final Map<SocketIoSocket, String> requests = new ConcurrentHashMap<>();
    private final Set<String> paidSales = ConcurrentHashMap.newKeySet();

    public PaymentServer(String accessToken) throws Exception {
        engineIo = new EngineIoServer();
        new SocketIoServer(engineIo).namespace("/").on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            socket.on("payment", request -> {
                try {
                    request(socket, ((JSONObject) request[0]).getString("sale_token"));
                } catch (JSONException ignored) {
                    // a request without a sale_token gets no answer
                }
            });
            socket.on("disconnect", reason -> requests.remove(socket));
        });
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((request, response) -> {
                    if (accessToken.equals(request.getHttpServletRequest().getParameter("access_token"))) {
                        return new JettyWebSocketHandler(engineIo);
                    }
                    try {
                        response.sendForbidden("wrong access_token");
                    } catch (IOException ignored) {
                        // the client sees the connection fail either way
                    }
                    return null;
                });
            }
        }), "/socket.io/*");
        jetty.setHandler(context);
        jetty.start();
    }

    private synchronized void request(SocketIoSocket socket, String saleToken) {
        requests.put(socket, saleToken);
        answer(socket);
        notifyAll();
    }

    /** Waits up to timeoutMs until a connected client has asked for the sale; says whether one has. */
    public synchronized boolean awaitRequest(String saleToken, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!requests.containsValue(saleToken) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return requests.containsValue(saleToken);
    }

    private void answer(SocketIoSocket socket) {
        String saleToken = requests.get(socket);
        if (saleToken != null && paidSales.contains(saleToken)) {
            try {
                socket.send("payment", new JSONObject().put("sale_token", saleToken));
            } catch (JSONException ignored) {
                // put never fails for a String key
            }
        }
    }

    public synchronized void pay(String saleToken) {
        paidSales.add(saleToken);
        requests.keySet().forEach(this::answer);
    }

    public void dropConnections() {
        requests.clear();
        jetty.getConnectors()[0].getConnectedEndPoints().forEach(EndPoint::close);
    }

    public String url() {
        return "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() throws Exception {
        engineIo.shutdown();
        jetty.stop();
    }
}
