/*
 * Runs the Audio Controller over socket transport against LoopbackServer.socket(), with the
 * WTK-Test property off and on, and checks how commands map to connections. Each test builds its
 * own server, starts the MIDlet from a chosen jad, and opens the canvas with transport index 1.
 */
package com.ixvitra.moreco;

import static com.ixvitra.moreco.Handset.press;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The Audio Controller over a plain socket, with and without WTK test mode. */
public class SocketTransportTest {

    /**
     * These header lines open every connection, before moreco-start.
     */
    private static final String HEADER = "moreco-protocol=1.0.0\nmoreco-pass=pw\nmoreco-type=media/audio\n";

    @Test
    public void withoutWtkEachCommandHasItsOwnConnection() throws IOException {
        LoopbackServer server = LoopbackServer.socket();
        Handset.start("moreco.jad");
        Handset.openAudio(server.port, 1);

        assertEquals("Play...ok", press(Canvas.KEY_NUM2));
        assertEquals("Next...ok", press(Canvas.KEY_NUM6));
        assertEquals("Stop...ok", press(Canvas.KEY_NUM3));
        // Three entries mean three connections. Each entry ends at its command line because the
        // server closes the connection right after answering.
        assertEquals(Arrays.asList(HEADER + "moreco-start\nmoreco-command=play\n",
                HEADER + "moreco-start\nmoreco-command=next\n", HEADER + "moreco-start\nmoreco-command=stop\n"),
                server.received);
    }

    @Test
    public void withWtkOneConnectionCarriesEveryCommand() throws IOException {
        LoopbackServer server = LoopbackServer.socket();
        // Long enough that moreco-server-done straddles two reads of the client.
        server.answer = "state=playing track=100 volume=99 muted=false....";
        Path jad = Files.createTempFile("moreco", ".jad");
        // The temporary jad copy switches the property on, which works only if moreco.jad contains
        // exactly "WTK-Test: false".
        Files.writeString(jad, Files.readString(Paths.get("moreco.jad")).replace("WTK-Test: false", "WTK-Test: true"));
        Handset.start(jad.toString());
        Handset.openAudio(server.port, 1);

        assertEquals("Play...ok", press(Canvas.KEY_NUM2));
        assertEquals("Next...ok", press(Canvas.KEY_NUM6));
        assertEquals("Stop...ok", press(Canvas.KEY_NUM3));
        // A single entry shows that one connection carried all three commands, with moreco-wtk
        // sent before moreco-start.
        assertEquals(Arrays.asList(HEADER + "moreco-wtk\nmoreco-start\nmoreco-command=play\n"
                + "moreco-command=next\nmoreco-command=stop\n"), server.received);
    }
}
