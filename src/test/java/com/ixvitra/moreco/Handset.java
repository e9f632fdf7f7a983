package com.ixvitra.moreco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs MorecoMIDlet in the emulator's headless mode, with an in-memory record store, loaded by the
 * emulator's MIDlet class loader from target/classes, and works its screens as a user would.
 */
public class Handset {

    private static final String MIDLET = "com.ixvitra.moreco.gui.MorecoMIDlet";

    /** Starts the MIDlet with a new, empty record store and waits for its menu. */
    public static void start(String jad) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--quiet", "--propertiesjad", new File(jad).getAbsolutePath(), MIDLET});
        awaitMenu();
    }

    /** Starts the MIDlet again on the record store it has used so far. */
    public static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitMenu();
    }

    private static void awaitMenu() {
        await(() -> current() instanceof List && ((List) current()).size() == 3);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Picks entry index of the menu, as the select key does. */
    public static void select(int index) {
        List menu = (List) current();
        menu.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, menu);
        settle();
    }

    /** Presses the soft key that carries the command with this label on the current screen. */
    public static void command(String label) {
        Displayable screen = current();
        for (Object c : commands(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, screen);
                settle();
                return;
            }
        }
        fail("no command " + label + " on " + screen);
    }

    /** Returns the text of the alert that shows now, and dismisses it. */
    public static String alert() {
        await(() -> current() instanceof Alert);
        Alert alert = (Alert) current();
        display().commandAction(Alert.DISMISS_COMMAND, alert);
        settle();
        return alert.getString();
    }

    public static String text(Form form, int item) {
        return ((StringItem) form.get(item)).getText();
    }

    /** Fills the settings form that shows now and presses Ok. */
    public static void fillSettings(String host, String port, String password, int transport) {
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(host);
        ((TextField) form.get(1)).setString(port);
        ((TextField) form.get(2)).setString(password);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(transport, true);
        command("Ok");
    }

    /** Stores working settings, opens the Audio Controller and waits for its entry animation. */
    public static Canvas openAudio(int port, int transport) {
        select(1);
        fillSettings("localhost", String.valueOf(port), "pw", transport);
        assertEquals("Settings Saved!", alert());
        command("baCk");
        select(0);
        await(() -> current() instanceof Canvas && (Boolean) field(current(), "initialized"));
        return (Canvas) current();
    }

    /**
     * Presses a key on the canvas, as the emulator's keypad does, and returns the status line once
     * the command it started, if any, has its outcome.
     */
    public static String press(int keyCode) {
        Displayable canvas = current();
        display().keyPressed(keyCode);
        settle();
        await(() -> (Boolean) field(canvas, "userInputEnabled"));
        return status(canvas);
    }

    /** Waits until the emulator has handled every event put before this call. */
    private static void settle() {
        CountDownLatch handled = new CountDownLatch(1);
        display().getDisplay().callSerially(handled::countDown);
        await(() -> handled.getCount() == 0);
    }

    public static String status(Displayable canvas) {
        Object status = field(canvas, "statusString");
        return status == null ? "" : (String) status;
    }

    public static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static Vector<?> commands(Displayable screen) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; the screen is " + current());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
