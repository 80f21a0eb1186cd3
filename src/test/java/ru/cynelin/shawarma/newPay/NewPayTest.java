/*
 * Exercises NewPay against a local PaymentServer to check four things: that a payment for the
 * matching sale token reaches QtModel, that the token is sent again after the server drops
 * connections, that stop() halts delivery, and that bad addresses give a connection error or a
 * refused call. Each test reads results from QtModel by event name. setUp clears those records
 * first, so counts start at zero.
 */
package ru.cynelin.shawarma.newPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;

import ru.cynelin.shawarma.host.QtModel;
import ru.cynelin.shawarma.servers.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class NewPayTest {

    @Before
    public void setUp() {
        // QtModel records live outside any one test, so clearing them here keeps counts from
        // leaking between tests.
        QtModel.clear();
    }

    @Test
    public void paymentEventForTheSaleTokenReachesModel() throws Exception {
        try (PaymentServer server = new PaymentServer("secret")) {
            // pay is called before createSocket, so the expected event comes from a payment issued
            // before the client connected.
            server.pay("sale-42");
            assertTrue(new NewPay().createSocket(server.url(), "secret", "sale-42"));
            List<QtModel.Call> calls = QtModel.await("sendPaymentEventToModel", 1, 10000);
            assertEquals(1, calls.size());
            // The first argument of the recorded call is a JSON string, and its sale_token must
            // match the token passed to createSocket.
            JSONObject data = new JSONObject((String) calls.get(0).args[0]);
            assertEquals("sale-42", data.getString("sale_token"));
        }
        // This runs after the try block has closed the server, so shutting the server down must
        // not be reported as a connection error.
        assertTrue(QtModel.calls("sendConnectionErrorEventToModel").isEmpty());
    }

    @Test
    public void saleTokenIsSentAgainAfterAReconnect() throws Exception {
        try (PaymentServer server = new PaymentServer("secret")) {
            assertTrue(new NewPay().createSocket(server.url(), "secret", "sale-7"));
            assertTrue(server.awaitRequest("sale-7", 10000));
            // awaitRequest has already confirmed the first request, so this payment can only
            // arrive if the client reconnects and sends its token again.
            server.dropConnections();
            server.pay("sale-7");
            assertEquals(1, QtModel.await("sendPaymentEventToModel", 1, 10000).size());
        }
    }

    @Test
    public void stopStopsTheCreatedSocket() throws Exception {
        try (PaymentServer server = new PaymentServer("secret")) {
            NewPay newPay = new NewPay();
            assertTrue(newPay.createSocket(server.url(), "secret", "sale-8"));
            assertTrue(server.awaitRequest("sale-8", 10000));
            newPay.stop();
            server.pay("sale-8");
            // Success here means no event arrives, so the test sits through the whole wait; a
            // shorter timeout keeps the test fast.
            assertTrue(QtModel.await("sendPaymentEventToModel", 1, 2000).isEmpty());
        }
    }

    @Test
    public void unreachableServerGivesConnectionErrorAndMalformedUrlIsRefused() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing it at once leaves a port where nothing
        // listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // createSocket still returns true for an unreachable server, and the failure shows up
        // later as exactly one connection error event.
        assertTrue(new NewPay().createSocket("http://127.0.0.1:" + closedPort, "secret", "sale-1"));
        assertEquals(1, QtModel.await("sendConnectionErrorEventToModel", 1, 10000).size());
        // A host containing a space cannot be parsed, and createSocket reports this by returning
        // false rather than by sending an event.
        assertFalse(new NewPay().createSocket("http://bad host", "secret", "sale-2"));
        assertTrue(QtModel.calls("sendPaymentEventToModel").isEmpty());
    }
}
