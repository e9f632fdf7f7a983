package com.ixvitra.moreco;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The PC side for the tests, on the loopback address: records what the MIDlet sends, one text for
 * each HTTP request, and answers every command with the same text.
 */
public class LoopbackServer implements Closeable {

    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public volatile String answer = "state=playing";

    public int port;

    private Closeable stop;

    public static LoopbackServer http() throws IOException {
        LoopbackServer server = new LoopbackServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            server.received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = (server.answer + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        server.port = http.getAddress().getPort();
        server.stop = () -> http.stop(0);
        return server;
    }

    public void close() throws IOException {
        stop.close();
    }

    /** The command line of the latest request or connection. */
    public String lastCommand() {
        String text = received.get(received.size() - 1);
        int start = text.lastIndexOf("moreco-command=") + "moreco-command=".length();
        return text.substring(start, text.indexOf('\n', start));
    }
}
