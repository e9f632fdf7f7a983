/*
 * Checks the main menu, the help screen, storing and validating settings, and the guard on the
 * Audio Controller. Each test begins with a fresh MIDlet and an empty record store from
 * Handset.start. Stored settings are checked by restarting the MIDlet on the same store and
 * reading the form back.
 */
package com.ixvitra.moreco;

import static com.ixvitra.moreco.Handset.alert;
import static com.ixvitra.moreco.Handset.command;
import static com.ixvitra.moreco.Handset.current;
import static com.ixvitra.moreco.Handset.fillSettings;
import static com.ixvitra.moreco.Handset.select;
import static com.ixvitra.moreco.Handset.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MorecoMIDletTest {

    @Before
    public void start() {
        Handset.start("moreco.jad");
    }

    @Test
    public void startShowsTheMenuWithExit() {
        List menu = (List) current();
        // The menu order fixes the indices that select uses: 0 Audio Controller, 1 Settings, 2
        // Help.
        assertEquals("Audio Controller", menu.getString(0));
        assertEquals("Settings", menu.getString(1));
        assertEquals("Help", menu.getString(2));
        assertTrue(menu.getImage(0) != null && menu.getImage(2) != null);

        command("eXit");
        // After exit, the emulator's current MIDlet is its launcher.
        assertTrue(MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("Launcher"));
    }

    @Test
    public void helpShowsTheGlobalHelpTextAndBackReturnsToTheMenu() throws Exception {
        List menu = (List) current();
        select(2);
        // The path is relative, so the test expects to run from the project root.
        String expected = new String(Files.readAllBytes(Paths.get("src/main/resources/text/global_help.txt")),
                StandardCharsets.UTF_8);
        assertEquals(expected, text((Form) current(), 0));

        command("baCk");
        assertSame(menu, current());
    }

    @Test
    public void goodSettingsAreStoredAndReadBackByALaterStart() {
        select(1);
        fillSettings("http://localhost", "8180", "secret", 1);
        assertEquals("Settings Saved!", alert());

        // The restart keeps the record store, so the form can only be filled from what was saved.
        Handset.restart();
        select(1);
        Form form = (Form) current();
        assertEquals("localhost", ((TextField) form.get(0)).getString());
        assertEquals("8180", ((TextField) form.get(1)).getString());
        assertEquals("secret", ((TextField) form.get(2)).getString());
        assertEquals(1, ((ChoiceGroup) form.get(3)).getSelectedIndex());
    }

    @Test
    public void badSettingsAreAllReportedInOneAlertAndNothingIsStored() throws Exception {
        select(1);
        // A blank host and an empty port are both reported in one alert, each item after a blank
        // line.
        fillSettings(" ", "", "secret", 0);
        assertEquals("Save Error\n\n*Supply host address\n\n*Supply port number", alert());
        // Port 0 is rejected on its own, since the port must be greater than zero.
        fillSettings("localhost", "0", "secret", 0);
        assertEquals("Save Error\n\n*Port number must be greater than zero", alert());

        // With createIfNecessary false, the open throws if the store is absent; reaching the count
        // means the store exists but holds no records.
        RecordStore store = RecordStore.openRecordStore("SettingsStore", false);
        assertEquals(0, store.getNumRecords());
    }

    @Test
    public void audioControllerNeedsSettingsFirst() {
        select(0);
        // No settings have been stored in this test, so opening the controller only shows this
        // alert.
        assertTrue(alert().startsWith("MoReCo has not been configured yet."));
    }
}
