/*
 * Acts as the PC side of the protocol on the loopback address, built by one of two factories.
 * http() stores each request body as one entry. socket() serves connections one at a time on a
 * daemon thread and grows one entry per connection, line by line. Both reply to a command with the
 * current answer plus a newline, and tests may change answer between presses. close() stops
 * whichever listener the factory put in stop.
 */
package com.ixvitra.moreco;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The PC side for the tests, on the loopback address: records what the MIDlet sends, one text for
 * each HTTP request or socket connection, and answers every command with the same text.
 */
public class LoopbackServer implements Closeable {

    /**
     * Synchronized because server threads add entries while the test thread reads them.
     */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Volatile so that a value set by the test is seen by the server threads.
     */
    public volatile String answer = "state=playing";

    public int port;

    private Closeable stop;

    public static LoopbackServer http() throws IOException {
        LoopbackServer server = new LoopbackServer();
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            server.received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = (server.answer + "\n").getBytes(StandardCharsets.UTF_8);
            // The length is given in advance because the whole body is known before it is sent.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // Reads back the port that was actually bound, for the test to put into the settings.
        server.port = http.getAddress().getPort();
        server.stop = () -> http.stop(0);
        return server;
    }

    /**
     * Answers each moreco-command line; after moreco-wtk the answer ends with moreco-server-done
     * and the connection stays open, otherwise it is closed after the answer.
     */
    public static LoopbackServer socket() throws IOException {
        LoopbackServer server = new LoopbackServer();
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        server.port = listener.getLocalPort();
        server.stop = listener;
        Thread thread = new Thread(() -> {
            while (true) {
                // The socket is closed when the loop ends, whether the client hung up or the
                // server broke out after answering.
                try (Socket socket = listener.accept()) {
                    // The entry is added before any line arrives, and its index is kept so each
                    // line can be appended with set.
                    int index = server.received.size();
                    server.received.add("");
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    OutputStream out = socket.getOutputStream();
                    boolean wtk = false;
                    // readLine returns null once the client closes its side, which ends the
                    // connection.
                    for (String line; (line = in.readLine()) != null;) {
                        server.received.set(index, server.received.get(index) + line + "\n");
                        // Once moreco-wtk is seen, it stays set for the rest of the connection.
                        wtk |= line.equals("moreco-wtk");
                        if (line.startsWith("moreco-command=")) {
                            out.write((server.answer + (wtk ? "\nmoreco-server-done\n" : "\n"))
                                    .getBytes(StandardCharsets.UTF_8));
                            // Without moreco-wtk, only the first command is answered before the
                            // connection is closed.
                            if (!wtk) {
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Any IOException, including the one accept throws after close(), ends the
                    // thread, so no later connection is served.
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public void close() throws IOException {
        stop.close();
    }

    /** The command line of the latest request or connection. */
    public String lastCommand() {
        String text = received.get(received.size() - 1);
        // lastIndexOf picks the final command of a WTK connection. For "…moreco-command=next\n",
        // start falls just after the equals sign and the result is "next". Throws if nothing has
        // been received.
        int start = text.lastIndexOf("moreco-command=") + "moreco-command=".length();
        return text.substring(start, text.indexOf('\n', start));
    }
}
