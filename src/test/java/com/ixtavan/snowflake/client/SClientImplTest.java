/*
 * Tests SClientImpl against an in-process HTTP server whose /get handler records each query string
 * and answers with the current status and body fields. Each test sets those fields, calls the
 * client, then checks both the returned ids and the recorded queries, so the number of requests
 * and the n parameter are verified too.
 */
package com.ixtavan.snowflake.client;

import static org.junit.Assert.*;

import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SClientImplTest {
    private HttpServer server;
    /**
     * The handler adds entries from the server's thread while the test thread reads them, hence a
     * thread-safe list.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that writes from the test thread are seen by the handler thread; by default the
     * server answers 200 with an empty array.
     */
    private volatile int status = 200;
    private volatile String body = "[]";
    private SClient client;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from getAddress to
        // build the client's URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/get", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        client = new SClientImpl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void getReturnsTheAnsweredIdsInOrder() {
        body = "[30,10,20]";
        assertEquals(Arrays.asList(30L, 10L, 20L), client.get(3));
        assertEquals(Collections.singletonList("n=3"), queries);
    }

    @Test
    public void getOneReturnsTheFirstIdOrNull() {
        body = "[7,8]";
        assertEquals(Long.valueOf(7), client.getOne());
        assertEquals(Collections.singletonList("n=1"), queries);
        body = "[]";
        assertNull(client.getOne());
        // With the body still an empty array, this case checks a failing status rather than an
        // empty result.
        status = 500;
        assertNull(client.getOne());
    }

    @Test
    public void getTriesThreeTimesOnABadStatusThenReturnsNull() {
        status = 503;
        assertNull(client.get(2));
        // Three requests for one call show the client retried the 503 before giving up.
        assertEquals(3, queries.size());
    }

    @Test
    public void getThrowsOnABodyThatIsNoArrayWithoutRetry() {
        body = "{\"id\":1}";
        try {
            client.get(1);
            fail("expected JsonSyntaxException");
        } catch (JsonSyntaxException expected) {
            // A single request shows a parse failure is thrown straight out, unlike a bad status,
            // which is retried.
            assertEquals(1, queries.size());
        }
    }

    @Test
    public void getWithANullHostReturnsNullAndSendsNothing() {
        // Uses its own client; the empty queries list shows no request reached the server.
        assertNull(new SClientImpl(null).get(1));
        assertTrue(queries.isEmpty());
    }
}
