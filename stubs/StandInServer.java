/*
 * Stand-in for the MoReCo PC server. The real server drives the audio player on the PC; this one
 * only keeps a small player state of its own (playing, paused or stopped; track; volume 0..99;
 * muted) so that the MIDlet can be tried against something. It listens on this machine's loopback
 * address, for HTTP POST and for a plain socket, and speaks the text protocol of NetworkService.
 *
 * Start: java stubs/StandInServer.java <password> <httpPort> <socketPort>
 */

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInServer {

    private static final String INVALID_REQUEST = "invalid-request-exception";

    private static String password;
    private static String state = "stopped";
    private static int track = 1;
    private static int volume = 50;
    private static boolean muted;

    public static void main(String[] args) throws IOException {
        password = args[0];
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[1])), 0);
        http.createContext("/", exchange -> {
            // The whole body is one request; the connection closes after the answer.
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                converse(new ByteArrayInputStream(body), out, false);
            }
        });
        http.start();
        ServerSocket sockets = new ServerSocket(Integer.parseInt(args[2]), 50, loopback);
        System.out.println("Stand-in server on " + loopback.getHostAddress() + ": HTTP port " + args[1]
                + ", socket port " + args[2]);
        while (true) {
            Socket socket = sockets.accept();
            new Thread(() -> {
                try (Socket s = socket) {
                    converse(s.getInputStream(), s.getOutputStream(), true);
                } catch (IOException e) {
                    System.out.println("Connection ended: " + e);
                }
            }).start();
        }
    }

    /**
     * Reads the header up to moreco-start, then answers each moreco-command line. A socket of a
     * client that sent moreco-wtk stays open for more commands; every other connection ends after
     * its first answer.
     */
    private static void converse(InputStream input, OutputStream out, boolean socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        String pass = null;
        String type = null;
        boolean wtk = false;
        String line;
        while ((line = in.readLine()) != null && !line.equals("moreco-start")
                && !line.startsWith("moreco-command=")) {
            if (line.startsWith("moreco-pass=")) {
                pass = line.substring("moreco-pass=".length());
            } else if (line.startsWith("moreco-type=")) {
                type = line.substring("moreco-type=".length());
            } else if (line.equals("moreco-wtk")) {
                wtk = true;
            }
        }
        boolean started = "moreco-start".equals(line);
        String command = started ? in.readLine() : line;
        while (command != null) {
            String answer;
            if (!password.equals(pass)) {
                answer = "invalid-password-exception";
            } else if (!"media/audio".equals(type)) {
                answer = "unknown-type-exception";
            } else if (!started || !command.startsWith("moreco-command=")) {
                answer = INVALID_REQUEST;
            } else {
                answer = apply(command.substring("moreco-command=".length()));
            }
            System.out.println(command + " -> " + answer);
            out.write((answer + (wtk ? "\nmoreco-server-done\n" : "\n")).getBytes("UTF-8"));
            out.flush();
            if (!(wtk && socket)) {
                break;
            }
            command = in.readLine();
        }
    }

    private static synchronized String apply(String command) {
        switch (command) {
            case "play":
                state = "playing";
                break;
            case "pause":
                state = state.equals("playing") ? "paused" : state.equals("paused") ? "playing" : state;
                break;
            case "stop":
                state = "stopped";
                break;
            case "next":
                track++;
                break;
            case "prev":
                track = Math.max(1, track - 1);
                break;
            case "mute":
                muted = !muted;
                break;
            case "volumeUp":
                volume = Math.min(99, volume + 1);
                break;
            case "volumeDown":
                volume = Math.max(0, volume - 1);
                break;
            default:
                if (!command.matches("volumeAdjustment=\\d{1,2}")) {
                    return INVALID_REQUEST;
                }
                volume = Integer.parseInt(command.substring("volumeAdjustment=".length()));
        }
        return "state=" + state + " track=" + track + " volume=" + volume + " muted=" + muted;
    }
}
