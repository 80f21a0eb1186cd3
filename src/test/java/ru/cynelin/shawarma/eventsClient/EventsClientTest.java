/*
 * Runs EventsClient against a local EventsServer and checks what it forwards through
 * sendEventToModel. The server takes a port (0 picks a free one) followed by the texts it writes.
 * QtModel.await blocks until the named call has happened the given number of times or the timeout
 * in milliseconds passes. Each test stops the client in finally so its connection does not outlive
 * the test.
 */
package ru.cynelin.shawarma.eventsClient;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.cynelin.shawarma.host.QtModel;
import ru.cynelin.shawarma.servers.EventsServer;

@RunWith(RobolectricTestRunner.class)
public class EventsClientTest {

    @Before
    public void setUp() {
        // Clearing before each test makes await count only this test's calls.
        QtModel.clear();
    }

    @Test
    public void jsonMessagesReachModelInOrderAndOtherTextIsDropped() throws Exception {
        EventsClient client = new EventsClient();
        // "not json" is dropped, and the two objects keep their order.
        try (EventsServer server = new EventsServer(0, "{\"id\":1}", "not json", "{\"id\":2,\"type\":\"order\"}")) {
            client.start("127.0.0.1", server.port());
            assertEquals(List.of("{\"id\":1}", "{\"id\":2,\"type\":\"order\"}"),
                    events(QtModel.await("sendEventToModel", 2, 5000)));
        } finally {
            client.stop();
        }
    }

    @Test
    public void eventsAreFramedWhateverTheWrites() throws Exception {
        EventsClient client = new EventsClient();
        // The writes do not line up with events: the first holds two objects, the second with "}{"
        // inside a string, and the third object is split across two writes. Framing has to follow
        // the JSON structure and ignore braces inside strings.
        try (EventsServer server = new EventsServer(0, "{\"a\":1}{\"b\":\"}{\"}", "{\"c\":", "3}")) {
            client.start("127.0.0.1", server.port());
            assertEquals(List.of("{\"a\":1}", "{\"b\":\"}{\"}", "{\"c\":3}"),
                    events(QtModel.await("sendEventToModel", 3, 5000)));
        } finally {
            client.stop();
        }
    }

    @Test
    public void heartbeatReconnectsToTheSameAddressWhenServerGoesAway() throws Exception {
        EventsClient client = new EventsClient();
        // The second server reuses this port so the client can find it again at the address given
        // to start.
        EventsServer first = new EventsServer(0, "{\"server\":1}");
        int port = first.port();
        try {
            client.start("127.0.0.1", port);
            QtModel.await("sendEventToModel", 1, 5000);
            first.close();
            try (EventsServer second = new EventsServer(port, "{\"server\":2}")) {
                assertEquals(List.of("{\"server\":1}", "{\"server\":2}"),
                        events(QtModel.await("sendEventToModel", 2, 8000)));
            }
        } finally {
            client.stop();
        }
    }

    private static List<Object> events(List<QtModel.Call> calls) {
        List<Object> events = new ArrayList<>();
        for (QtModel.Call call : calls) {
            events.add(call.args[0]);
        }
        return events;
    }
}
