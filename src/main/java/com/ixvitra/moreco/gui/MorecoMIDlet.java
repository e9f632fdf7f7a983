/*
 * MIDlet entry point that builds the main menu, global help, settings form and audio controller on
 * a background thread while a loading canvas shows progress, then shows the menu. One
 * commandAction() handles commands from the menu, help form and settings form. Help and Back
 * navigation goes through the previous field. The settings form checks host, port and transport
 * before writing them to the Preferences singleton. The audio controller opens only once the
 * preferences report being installed.
 */
package com.ixvitra.moreco.gui;

import com.ixvitra.moreco.data.Preferences;
import com.ixvitra.moreco.data.ResourceHelper;
import com.ixvitra.moreco.gui.command.Commands;
import com.ixvitra.moreco.network.NetworkService;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

    public class MorecoMIDlet extends MIDlet implements CommandListener {

        private static final String GLOBAL_HELP_FILE = "/text/global_help.txt";

        /**
         * startApp() can run again after a pause; this flag ensures the screens are built only
         * once.
         */
        private boolean hasStarted;

        private Preferences pref = Preferences.getInstance();

        private String[] choices;

        private TextField hostTextField;

        private TextField portTextField;

        private TextField passTextField;

        private ChoiceGroup connectionChoices;

        /**
         * Screen to return to when Back is pressed on the help form. Back clears it after use, and
         * the menu list is used whenever it is null.
         */
        private Displayable previous;

        private MediaCanvas audioCanvas;

        private LoadCanvas loadCanvas;

        private List menuList;

        private Form helpForm;

        private Form settingsForm;

        /**
         * Reads application properties. WTK-Test enables test mode only when it is exactly "true";
         * a missing or different value leaves the preference as it is.
         */
        public MorecoMIDlet() {
            pref.setMidletVersion(getAppProperty("MIDlet-Version"));
            String wtkText = getAppProperty("WTK-Test");
            if (wtkText != null) {
                if (wtkText.equals("true")) {
                    pref.setWtkTestModeEnabled(true);
                }
            }
        }

        /**
         * Shown with Display.setCurrent(Alert), so once the alert is dismissed the display returns
         * to the screen that was current before it.
         */
        public void showAlert(String title, String message) {
            Display.getDisplay(this).setCurrent(
                    new Alert(title, message, null, AlertType.WARNING));
        }

        public void showConfirmation(String title, String message) {
            Display.getDisplay(this).setCurrent(
                    new Alert(title, message, null, AlertType.CONFIRMATION));
        }

        /**
         * Listener for the menu list, the global help form and the settings form, told apart only
         * by which command was fired.
         */
        public void commandAction(Command c, Displayable d) {
            if (c == Commands.exitCommand) {
                // notifyDestroyed() does not call destroyApp(), so the canvas is destroyed here.
                try {
                    destroyApp(true);
                } catch (MIDletStateChangeException e) {
                }
                notifyDestroyed();
            } else if (c == Commands.helpCommand) {
                // Recording the current screen lets Back on the help form return to it rather than
                // always to the menu.
                previous = Display.getDisplay(this).getCurrent();
                Display.getDisplay(this).setCurrent(helpForm);
            } else if (c == Commands.backCommand) {
                if (previous != null) {
                    Display.getDisplay(this).setCurrent(previous);
                    previous = null;
                } else {
                    Display.getDisplay(this).setCurrent(menuList);
                }
            } else if (c == Commands.okCommand) {
                storeUserSettings();
            } else if (c == List.SELECT_COMMAND) {
                handleMenuSelection();
            }
        }

        /**
         * Every failed check adds its own line to one "Save Error" message, so the user sees all
         * problems at once; nothing is stored unless every check passes. For example, an empty
         * host and port "0" produce two lines.
         */
        private void storeUserSettings() {
            boolean isValid = true;
            StringBuffer sb = new StringBuffer("Save Error");
            // -1 marks "no valid port" and is rejected by the check that the port is greater than
            // zero.
            int portNumber = -1;

            String password = passTextField.getString();
            String host = hostTextField.getString();
            String portText = portTextField.getString();

            if (password == null) {
                password = "";
            }

            // A blank or whitespace-only host is rejected, but an accepted host is stored
            // untrimmed.
            if (host == null || host.trim().length() <= 0) {
                sb.append("\n\n");
                sb.append("*Supply host address");
                isValid = false;
            }

            if (portText != null && portText.trim().length() > 0) {
                try {
                    // The text is parsed untrimmed, so surrounding spaces make parseInt fail and
                    // the port counts as invalid.
                    portNumber = Integer.parseInt(portText);
                } catch (NumberFormatException nfe) {
                    // Non-numeric or out-of-range input counts as invalid
                    portNumber = -1;
                }
                if (portNumber <= 0) {
                    sb.append("\n\n");
                    sb.append("*Port number must be greater than zero");
                    isValid = false;
                }
            } else {
                sb.append("\n\n");
                sb.append("*Supply port number");
                isValid = false;
            }

            // Choosing socket transport also requires the device to support sockets.
            if (socketSelected()) {
                if (!NetworkService.supportSockets()) {
                    sb.append("\n\n");
                    sb.append("*Your device does not support ");
                    sb.append("sockets ");
                    isValid = false;
                }
            }

            if (isValid) {
                pref.setServerAddress(host);
                pref.setServerPassword(password);
                pref.setServerPort(portNumber);
                setConnectionType();
                // If store() returns false, its reason is added to the same "Save Error" buffer
                // and shown as an alert.
                if (pref.store()) {
                    showConfirmation("Saved", "Settings Saved!");
                } else {
                    sb.append("\n\n");
                    sb.append("*Settings could not be stored");
                    showAlert("Error", sb.toString());
                }
            } else {
                showAlert("Error", sb.toString());
            }
        }

        /**
         * Index 0 is HTTP and 1 is Socket, matching the append order in createSettingsForm(). Any
         * other index, such as -1 when nothing is selected, counts as not a socket.
         */
        private boolean socketSelected() {
            boolean socket = false;

            switch (connectionChoices.getSelectedIndex()) {
                case 0:
                    socket = false;
                    break;

                case 1:
                    socket = true;
                    break;
            }

            return socket;
        }

        /**
         * An index other than 0 or 1 leaves the stored type unchanged.
         */
        private void setConnectionType() {
            switch (connectionChoices.getSelectedIndex()) {
                case 0:
                    pref.setType(Preferences.HTTP_CONNECTION);
                    break;

                case 1:
                    pref.setType(Preferences.SOCKET_CONNECTION);
                    break;
            }
        }

        /**
         * The cases follow the order of the choices array built in createMenu().
         */
        private void handleMenuSelection() {
            switch (menuList.getSelectedIndex()) {
                case 0:
                    showAudioController();
                    break;

                case 1:
                    showSettingsMenu();
                    break;

                case 2:
                    Display.getDisplay(this).setCurrent(helpForm);
                    break;
            }
        }

        /**
         * Fields are filled in only when settings exist; otherwise they keep whatever they last
         * held.
         */
        private void showSettingsMenu() {
            if (pref.isInstalled()) {
                passTextField.setString(pref.getServerPassword());
                hostTextField.setString(pref.getServerAddress());
                portTextField.setString(pref.getServerPort() + "");

                // Any stored type other than HTTP selects the Socket choice.
                if (pref.getType() == Preferences.HTTP_CONNECTION) {
                    connectionChoices.setSelectedIndex(0, true);
                } else {
                    connectionChoices.setSelectedIndex(1, true);
                }
            }
            Display.getDisplay(this).setCurrent(settingsForm);
        }

        private void showAudioController() {
            if (pref.isInstalled()) {
                // show() is called before the canvas becomes current; the first call starts its
                // entry animation thread.
                audioCanvas.show();
                Display.getDisplay(this).setCurrent(audioCanvas);
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("MoReCo has not been configured ");
                sb.append("yet. The Audio Controller ");
                sb.append("is inaccessible until you have ");
                sb.append("provided and stored valid ");
                sb.append("settings from the \"settings\" ");
                sb.append("menu.");
                showAlert("Error", sb.toString());
            }
        }

        /**
         * Also called from the Exit command. audioCanvas is assigned only near the end of the
         * start-up thread, so it can still be null here.
         */
        protected void destroyApp(boolean unconditional)
                throws MIDletStateChangeException {
            if (audioCanvas != null) {
                audioCanvas.destroy();
            }
        }

        protected void pauseApp() { }

        /**
         * Building runs on a thread so startApp() returns promptly. Progress is reported as 0, 25,
         * 50, 75 and 100 after each step, and previous starts as the menu list.
         */
        protected void startApp() throws MIDletStateChangeException {
            if (!hasStarted) {
                hasStarted = true;
                loadCanvas = new LoadCanvas();
                new Thread(new Runnable() {
                    public void run() {
                        Display.getDisplay(MorecoMIDlet.this).setCurrent(
                                loadCanvas);
                        loadCanvas.setLoadStatus(0);
                        createMenu();
                        loadCanvas.setLoadStatus(25);
                        createHelp();
                        loadCanvas.setLoadStatus(50);
                        createSettingsForm();
                        loadCanvas.setLoadStatus(75);
                        createAudioController();
                        loadCanvas.setLoadStatus(100);
                        Display.getDisplay(MorecoMIDlet.this).setCurrent(
                                menuList);
                        previous = menuList;
                    }
                }).start();
            }
        }

        private void createMenu() {
            menuList = new List("", List.IMPLICIT);
            choices = new String[3];
            choices[0] = "Audio Controller";
            choices[1] = "Settings";
            choices[2] = "Help";
            // Sized to match choices. If an image fails to load, the entries after it stay null
            // and those items appear as text only.
            Image[] images = new Image[choices.length];

            try {
                images[0] = Image.createImage("/icons/audio_controller.png");
                images[1] = Image.createImage("/icons/global_settings.png");
                images[2] = Image.createImage("/icons/help.png");
            } catch (IOException io) {
                StringBuffer sb = new StringBuffer();
                sb.append("Could not load images");
                sb.append("\n");
                sb.append(io.getMessage());
                showAlert("Error", sb.toString());
            }

            for (int i = 0; i < images.length; i++) {
                menuList.append(choices[i], images[i]);
            }

            menuList.addCommand(Commands.exitCommand);
            menuList.setCommandListener(this);
        }

        private void createSettingsForm() {
            settingsForm = new Form("Settings");
            // Each field holds up to 30 characters, with URL, NUMERIC and PASSWORD input
            // constraints respectively.
            hostTextField = new TextField("Host", "", 30, TextField.URL);
            portTextField = new TextField("Port", "", 30, TextField.NUMERIC);
            passTextField = new TextField(
                    "Password", "", 30, TextField.PASSWORD);
            connectionChoices = new ChoiceGroup(
                    "Transport", ChoiceGroup.EXCLUSIVE);
            // This append order sets the indexes used by socketSelected(), setConnectionType() and
            // showSettingsMenu().
            connectionChoices.append("HTTP", null);
            connectionChoices.append("Socket", null);
            settingsForm.append(hostTextField);
            settingsForm.append(portTextField);
            settingsForm.append(passTextField);
            settingsForm.append(connectionChoices);
            settingsForm.addCommand(Commands.backCommand);
            settingsForm.addCommand(Commands.okCommand);
            settingsForm.setCommandListener(this);
        }

        private void createAudioController() {
            audioCanvas = new AudioCanvas();
            // The canvas keeps this midlet for its alerts and for returning to the menu list.
            audioCanvas.create(this);
        }

        private void createHelp() {
            helpForm = new Form("Help");
            helpForm.append(helpText());
            helpForm.addCommand(Commands.backCommand);
            helpForm.setCommandListener(this);
        }

        /**
         * If reading fails, an alert is shown and an empty string is returned, leaving the help
         * form blank.
         */
        private String helpText() {
            String resourceContent = "";
            try {
                resourceContent = ResourceHelper
                        .readResFile(GLOBAL_HELP_FILE, "UTF-8");
            } catch (IOException ioe) {
                StringBuffer sb = new StringBuffer();
                sb.append("Could not load global help text file.");
                sb.append("\n");
                sb.append(ioe.getMessage());
                showAlert("Error", sb.toString());
            }

            return resourceContent;
        }

        public List getMenuList() {
            return menuList;
        }
    }
