package ru.cynelin.shawarma.servers;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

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

/**
 * Stand-in for the NewPay payment server: socket.io (websocket transport) on 127.0.0.1 and a free
 * port, hosted by Jetty. It refuses (403) clients whose query lacks its access_token and answers each
 * "payment" request with a "payment" event carrying the request's sale_token.
 */
public class PaymentServer implements AutoCloseable {
    private final Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
    private final EngineIoServer engineIo;

    public PaymentServer(String accessToken) throws Exception {
        engineIo = new EngineIoServer();
        new SocketIoServer(engineIo).namespace("/").on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            socket.on("payment", request -> {
                try {
                    String saleToken = ((JSONObject) request[0]).getString("sale_token");
                    socket.send("payment", new JSONObject().put("sale_token", saleToken));
                } catch (JSONException ignored) {
                    // a request without a sale_token gets no answer
                }
            });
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

    public String url() {
        return "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() throws Exception {
        engineIo.shutdown();
        jetty.stop();
    }
}
