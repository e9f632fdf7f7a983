/*
 * Drives the Audio Controller canvas over HTTP the way a user would, pressing keys through Handset
 * and reading the canvas status line, while a LoopbackServer stores each request body and answers
 * it. Before each test, open() starts a fresh server and MIDlet, saves settings that point at the
 * server's port, and waits for the canvas to finish its entry animation. The tests then compare
 * the status text that press returns with the request texts in server.received.
 */
package com.ixvitra.moreco;

import static com.ixvitra.moreco.Handset.alert;
import static com.ixvitra.moreco.Handset.await;
import static com.ixvitra.moreco.Handset.command;
import static com.ixvitra.moreco.Handset.current;
import static com.ixvitra.moreco.Handset.press;
import static com.ixvitra.moreco.Handset.status;
import static com.ixvitra.moreco.Handset.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The Audio Controller over HTTP, against a loopback server. */
public class AudioCanvasTest {

    private LoopbackServer server;

    private Canvas canvas;

    @Before
    public void open() throws IOException {
        // The server has to exist first, because openAudio writes its port into the settings form.
        server = LoopbackServer.http();
        Handset.start("moreco.jad");
        // Transport index 0 goes with the HTTP server here; SocketTransportTest uses index 1 with
        // the socket server.
        canvas = Handset.openAudio(server.port, 0);
    }

    @Test
    public void aKeySendsItsCommandAfterTheHeader() {
        assertEquals("Play...ok", press(Canvas.KEY_NUM2));
        // A single key press gives a single request, and its whole body carries the header,
        // moreco-start, the command and moreco-end.
        assertEquals(Arrays.asList("moreco-protocol=1.0.0\nmoreco-pass=pw\nmoreco-type=media/audio\n"
                + "moreco-start\nmoreco-command=play\nmoreco-end\n"), server.received);
    }

    @Test
    public void eachKeySendsItsCommand() {
        // Each digit is followed by the game action that should send the same command; getKeyCode
        // maps UP, DOWN and the rest to this canvas's codes. KEY_POUND appears twice so that mute
        // is seen to toggle.
        int[] keys = {Canvas.KEY_NUM2, canvas.getKeyCode(Canvas.UP), Canvas.KEY_NUM3,
            canvas.getKeyCode(Canvas.DOWN), Canvas.KEY_NUM1, canvas.getKeyCode(Canvas.FIRE), Canvas.KEY_NUM6,
            canvas.getKeyCode(Canvas.RIGHT), Canvas.KEY_NUM4, canvas.getKeyCode(Canvas.LEFT), Canvas.KEY_POUND,
            Canvas.KEY_POUND, Canvas.KEY_NUM8, Canvas.KEY_NUM0};
        List<String> sent = new ArrayList<String>();
        for (int key : keys) {
            String status = press(key);
            // Pairs the last command the server received with the status, so each key shows both
            // what went out and what the user saw.
            sent.add(server.lastCommand() + " " + status);
        }
        // The two pound presses both send mute, but the status reads Mute and then Unmute.
        assertEquals(Arrays.asList("play Play...ok", "play Play...ok", "stop Stop...ok", "stop Stop...ok",
                "pause Pause...ok", "pause Pause...ok", "next Next...ok", "next Next...ok", "prev Previous...ok",
                "prev Previous...ok", "mute Mute...ok", "mute Unmute...ok", "volumeUp Vol.up...ok",
                "volumeDown Vol.down...ok"), sent);
    }

    @Test
    public void starDigitsStarSetsTheVolume() {
        // Star opens volume entry and shows a two-digit value that starts at 00. The digits 1, 4,
        // 2 end as 42, the last two digits typed.
        assertEquals("{ 00 }", press(Canvas.KEY_STAR));
        assertEquals("{ 01 }", press(Canvas.KEY_NUM1));
        press(Canvas.KEY_NUM4);
        assertEquals("{ 42 }", press(Canvas.KEY_NUM2));
        // The closing star sends the value as volumeAdjustment and reports it in the status.
        assertEquals("Vol (42)...ok", press(Canvas.KEY_STAR));
        assertEquals("volumeAdjustment=42", server.lastCommand());

        press(Canvas.KEY_STAR);
        press(Canvas.KEY_NUM0);
        press(Canvas.KEY_NUM0);
        // A value of 00 sends nothing and leaves the status empty; received still holds only the
        // request for 42.
        assertEquals("", press(Canvas.KEY_STAR));
        assertEquals(1, server.received.size());
    }

    @Test
    public void eachErrorAnswerGivesItsAlert() throws IOException {
        String[][] cases = {{"invalid-password-exception", "Incorrect Password"},
            {"unknown-type-exception", "Unknown Controller Type"},
            {"invalid-request-exception", "Invalid Request Format"}};
        for (String[] c : cases) {
            // Each case changes the answer that the next request receives.
            server.answer = c[0];
            assertEquals("Play...failed", press(Canvas.KEY_NUM2));
            // The alert title is followed by a blank line and then further text, so only the
            // prefix is checked.
            assertTrue(alert().startsWith(c[1] + "\n\n"));
        }
        // With the listener stopped, the request cannot connect, and the alert reports a network
        // error instead.
        server.close();
        assertEquals("Play...failed", press(Canvas.KEY_NUM2));
        assertEquals("Network Error\n\nIs server running?", alert());
    }

    @Test
    public void helpAndBack() {
        // Labels are matched exactly, case included, against the commands on the current screen.
        command("hElp");
        assertTrue(text((Form) current(), 0).contains("where [n] is an integer"));
        command("baCk");
        assertSame(canvas, current());
        // A second back leaves the canvas and returns to the main menu list.
        command("baCk");
        assertEquals("Audio Controller", ((javax.microedition.lcdui.List) current()).getString(0));
    }

    @Test
    public void theFirstKeyAfterIdleOnlyDismissesThePauseScreen() {
        // After a period with no input, the canvas shows this prompt; await gives up after 20
        // seconds.
        await(() -> status(canvas).equals("Press a key..."));
        // The first key only clears the prompt and sends nothing; the same key pressed again sends
        // play.
        assertEquals("", press(Canvas.KEY_NUM2));
        assertTrue(server.received.isEmpty());
        assertEquals("Play...ok", press(Canvas.KEY_NUM2));
    }
}
