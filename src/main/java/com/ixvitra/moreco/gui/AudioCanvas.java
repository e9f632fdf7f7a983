/*
 * Provides the audio remote-control screen: it maps keypad and game-action keys to playback and
 * volume commands, runs each command through an AudioController on a background thread, and paints
 * a control panel whose highlighted segment, mute icon and volume arrow reflect the last command.
 * Before a command starts, user input and the pause screen are disabled and a status string such
 * as "Play..." is shown; the worker thread appends "ok" or "failed" and then re-enables both. A
 * separate manual mode, entered and left with "*", collects a two-digit volume in a buffer and
 * sends it as one adjustment. morecoCreate must run before painting because it loads the images
 * and derives the panel position from them.
 */
package com.ixvitra.moreco.gui;

import com.ixvitra.moreco.domain.AudioController;
import com.ixvitra.moreco.network.NetworkServiceException;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AudioCanvas extends MediaCanvas {

    // Controls
    private static final int PLAY = 0;
    /**
     * Command IDs used only inside this class to pick the branch in activateController and
     * updateScreenBeforeNetworkConnection.
     */
    private static final int STOP = 1;
    private static final int PAUSE = 2;
    private static final int PREV = 3;
    private static final int NEXT = 4;
    private static final int MUTE = 5;
    private static final int VOLUME_UP = 6;
    private static final int VOLUME_DOWN = 7;

    // Objects
    private AudioController controller;

    // Controls for manual volume adjustment
    private StringBuffer userInputBuffer;

    // Property indexes
    private int arrowImageIndex;
    /**
     * Index into imageVolumeControls: 0 shows the audio-on icon, 1 the muted icon; flipped after
     * each successful mute command.
     */
    private int volImageIndex;
    private int ballsIndex;

    // Pointers
    private int activeControlIndex;
    /**
     * Center point of the background panel, computed once in morecoCreate.
     */
    private int controllerYposition;
    private int controllerXposition;

    // Resources
    private Image[] imageVolumeControls;
    private Image[] imageArrows;
    private Image[] imagePanels;

    // Control toggles
    private boolean adjustingVolume; // to display vol.arrow only during work
    /**
     * While true, every key is routed to the two-digit volume entry instead of the command
     * mapping.
     */
    private boolean adjustingVolumeManually;

    protected void morecoKeyPressed(int keyCode) {
        // Manual mode is checked first so digits and "*" feed the volume buffer rather than
        // triggering commands.
        if (adjustingVolumeManually) {
            handleManualVolumeAdjustment(keyCode);
        } else if(keyCode == Canvas.KEY_POUND) {
            executeCommand(MUTE);  // # --> Mute
        } else if(keyCode == Canvas.KEY_STAR) {
            beginUserInput();      // * --> Manual volume
        } else if(keyCode == Canvas.KEY_NUM8) {
            executeCommand(VOLUME_UP);  // 8 --> Volume up
        } else if(keyCode == Canvas.KEY_NUM0) {
            executeCommand(VOLUME_DOWN);  // 0 --> Volume down
        } else if(keyCode == Canvas.KEY_NUM1 || getGameAction(keyCode) == Canvas.FIRE) {
            executeCommand(PAUSE);  // 1 or Fire --> Pause
        } else if(keyCode == Canvas.KEY_NUM3 || getGameAction(keyCode) == Canvas.DOWN) {
            executeCommand(STOP);  // 3 or Down --> Stop
        } else if(keyCode == Canvas.KEY_NUM6 || getGameAction(keyCode) == Canvas.RIGHT) {
            executeCommand(NEXT);  // 6 or Right --> Next
        } else if(keyCode == Canvas.KEY_NUM4 || getGameAction(keyCode) == Canvas.LEFT) {
            executeCommand(PREV);  // 4 or Left --> Prev
        } else if(keyCode == Canvas.KEY_NUM2 || getGameAction(keyCode) == Canvas.UP) {
            executeCommand(PLAY);  // 2 or Up --> Play
        }
    }

    private void prepareResources() {
        try {
            // Images for control panel indication
            imagePanels = new Image[2];
            imagePanels[0] = Image.createImage("/icons/greenpanel_gray.png"); // background panel
            imagePanels[1] = Image.createImage("/icons/greenpanel.png"); // pressed panel
            //
            imageVolumeControls = new Image[2];
            imageVolumeControls[0] = Image.createImage("/icons/audioOn.png"); // Volume on (not muted)
            imageVolumeControls[1] = Image.createImage("/icons/audioOff.png");// Volume off (muted)
            //
            imageArrows = new Image[2];
            imageArrows[0] = Image.createImage("/icons/down.png");
            imageArrows[1] = Image.createImage("/icons/up.png");
        } catch (IOException e) {
            // Loading stops at the first failing image, so later images are not created, and an
            // alert shows the error text.
            StringBuffer message = new StringBuffer();
            message.append("Could not load images");
            message.append("\n");
            message.append(e.getMessage());
            getMidlet().showAlert("Error", message.toString());
        }
    }

    public String getTitle() {
        return "- audio - ";
    }

    protected String getMorecoType() {
        return AudioController.MORECO_TYPE;
    }

    protected String getHelpText() {
        StringBuffer helpText = new StringBuffer();
        helpText.append("play: UP or 2");
        helpText.append("\nstop: DOWN or 3");
        helpText.append("\nnext: RIGHT or 6");
        helpText.append("\nprev: LEFT or 4");
        helpText.append("\npause: 1");
        helpText.append("\nmute: #");
        helpText.append("\nvol.down: 0");
        helpText.append("\nvol.up: 8");
        helpText.append("\n\n");
        helpText.append("Pushing *[n]* where [n] ");
        helpText.append("is an integer between ");
        helpText.append("0..99 allows for manual ");
        helpText.append("volume control. Min value ");
        helpText.append("is 1 (not-mute) and max ");
        helpText.append("value is 99. To exit without ");
        helpText.append("adjusting volume, leave ");
        helpText.append("with a value of 00.");
        return helpText.toString();
    }

    protected void morecoCreate() {
        prepareResources();
        controller = new AudioController();
        userInputBuffer = new StringBuffer();
        // Uses the volume icon's height, so prepareResources must have loaded the images first;
        // the X position is simply the screen center.
        controllerYposition = (getHeight() / 2) - (imageVolumeControls[0].getHeight() / 2);
        controllerXposition = getWidth() / 2;
    }

    protected void morecoDestroy() {
        controller.destroy();
    }

    protected void morecoShow() {
        // Clears the highlighted segment each time the screen is shown.
        activeControlIndex = 0;
    }

    protected void morecoHide() {
        activeControlIndex = 0;
        // Releases the network service whenever the screen is hidden, not only on destroy.
        controller.destroy();
    }

    protected void morecoPaint(Graphics g) {
        // The background panel is drawn first so the clipped pressed-panel strip painted last sits
        // on top of it.
        drawController(g);
        drawVolumeIcon(g);
        drawVolumeArrow(g);
        drawSelectedControl(g);
    }

    protected void animateOnEntry() {
        try {
            // Sweeps the highlight over segments 1 to 5 and back to 0 at 150 ms per step, about
            // 1.65 s in all, blocking the calling thread; ending at 0 leaves no segment
            // highlighted.
            for (int i = 1; i <= 5; i++) {
                activeControlIndex = i;
                repaint();
                Thread.sleep(150);
            }
            for (int i = 5; i >= 0; i--) {
                activeControlIndex = i;
                repaint();
                Thread.sleep(150);
            }
        } catch (InterruptedException e) {
        }
    }

    private void drawController(Graphics g) {
        g.drawImage(imagePanels[0], controllerXposition, controllerYposition,
                Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawSelectedControl(Graphics g) {
        // Index 0 means no segment is highlighted.
        if (activeControlIndex > 0) {
            // Clips to a 17-pixel-wide strip starting at the panel's left edge plus 17 pixels per
            // segment; for index 3 the strip begins 34 pixels into the panel, so only that segment
            // of the pressed image shows.
            g.setClip(
                    (getWidth() / 2) - (imagePanels[1].getWidth() / 2) + (17 * (activeControlIndex - 1)),
                    (getHeight() / 2) - (imageVolumeControls[0].getHeight() / 2) - (imagePanels[1].getHeight() / 2),
                    17, imagePanels[1].getHeight());
            g.drawImage(imagePanels[1], getWidth() / 2, (getHeight() / 2) - (imageVolumeControls[0].getHeight() / 2),
                    Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private void drawVolumeIcon(Graphics g) {
        // The icon's top-right corner is anchored at the panel's right edge, 5 pixels below the
        // panel's bottom.
        int xx = controllerXposition + (imagePanels[0].getWidth() / 2);
        int yy = controllerYposition + (imagePanels[0].getHeight() / 2) + 5;
        g.drawImage(imageVolumeControls[volImageIndex], xx, yy, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawVolumeArrow(Graphics g) {
        // Adjusting volume
        if (adjustingVolume) {
            // Places the arrow directly left of the volume icon by subtracting the icon's width
            // from the same anchor point.
            int xx = controllerXposition + (imagePanels[0].getWidth() / 2) - imageVolumeControls[volImageIndex].getWidth();
            int yy = controllerYposition + (imagePanels[0].getHeight() / 2) + 5;
            g.drawImage(imageArrows[arrowImageIndex], xx, yy, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Sends a manual volume level; the pause screen was already disabled by beginUserInput and is
     * re-enabled in the worker's finally block.
     */
    private void volumeAdjustment(final byte adjustment) {
        // 1. Setup before connection
        setUserInputEnabled(false);
        arrowImageIndex = 0;
        // Shows the buffer as typed, for example "Vol (42)...", to which the worker appends "ok"
        // or "failed".
        setStatusString("Vol (" + userInputBuffer + ")...");
        repaint(); // Update available to enduser
        // 2. Initiate network connection in separate thread
        new Thread(new Runnable() {
            public void run() {
                try {
                    controller.volumeAdjustment(adjustment);
                    setStatusString(getStatusString() + "ok");
                } catch (Exception e) {
                    setStatusString(getStatusString() + "failed");
                    handleException(e);
                } finally {
                    repaint(); // Update available to enduser
                    setUserInputEnabled(true);
                    setPauseScreenEnabled(true);
                }
            }
        }).start();
    }

    /**
     * Runs the given command against the audio controller
     * in a separate thread and reports the outcome in the status string.
     * @param commandId the command to execute
     */
    private void executeCommand(final int commandId) {
        // 1. Setup before connection
        setUserInputEnabled(false);
        // Both are re-enabled in the worker's finally block whatever the outcome, so a failed
        // command does not leave the screen locked.
        setPauseScreenEnabled(false);
        updateScreenBeforeNetworkConnection(commandId);
        // 2. Initiate network connection in separate thread
        new Thread(new Runnable() {
            public void run() {
                try {
                    activateController(commandId);
                    // Appends to the text set by updateScreenBeforeNetworkConnection, so "Play..."
                    // becomes "Play...ok".
                    setStatusString(getStatusString() + "ok");
                } catch (Exception e) {
                    setStatusString(getStatusString() + "failed");
                    handleException(e);
                } finally {
                    // Clears the flag set by activateController so the volume arrow disappears
                    // once the command finishes.
                    adjustingVolume = false;
                    repaint(); // Update available to enduser
                    setUserInputEnabled(true);
                    setPauseScreenEnabled(true);
                }
            }
        }).start();
    }

    private void activateController(int commandId) throws NetworkServiceException {
        switch (commandId) {
        case VOLUME_DOWN:
            // Set before the network call so repaints during it draw the volume arrow.
            adjustingVolume = true;
            controller.volumeDown();
            break;
        case VOLUME_UP:
            adjustingVolume = true;
            controller.volumeUp();
            break;
        case PLAY:
            controller.play();
            break;
        case STOP:
            controller.stop();
            break;
        case PAUSE:
            controller.pause();
            break;
        case PREV:
            controller.prev();
            break;
        case NEXT:
            controller.next();
            break;
        case MUTE:
            controller.mute();
            // XOR with 1 flips between 0 and 1; it runs only if mute() returned without throwing,
            // so a failed command leaves the icon unchanged.
            volImageIndex = volImageIndex ^ 1; // toggle on or off
            break;
        }
    }

    private void updateScreenBeforeNetworkConnection(int commandId) {
        switch (commandId) {
        case VOLUME_DOWN:
            // Arrow index 0 selects the down arrow, 1 the up arrow.
            arrowImageIndex = 0;
            setStatusString("Vol.down...");
            break;
        case VOLUME_UP:
            arrowImageIndex = 1;
            setStatusString("Vol.up...");
            break;
        case PLAY:
            // Segments are numbered 1 to 5 from the panel's left edge: prev 1, pause 2, play 3,
            // stop 4, next 5.
            activeControlIndex = 3;
            setStatusString("Play...");
            break;
        case STOP:
            activeControlIndex = 4;
            setStatusString("Stop...");
            break;
        case PAUSE:
            activeControlIndex = 2;
            setStatusString("Pause...");
            break;
        case PREV:
            activeControlIndex = 1;
            setStatusString("Previous...");
            break;
        case NEXT:
            activeControlIndex = 5;
            setStatusString("Next...");
            break;
        case MUTE:
            // The label follows the current icon: 0 means audio is on, so the command mutes.
            if (volImageIndex == 0) {
                setStatusString("Mute...");
            } else {
                setStatusString("Unmute...");
            }
            break;
        }
        repaint();
    }

    // Manual volume adjustment

    private void handleManualVolumeAdjustment(int keyCode) {
        // Digits shift into the buffer, "*" finishes entry, and any other key just redisplays the
        // current value.
        if (UITools.isNumeric(keyCode)) {
            processUserInput(keyCode);
        } else if (keyCode == Canvas.KEY_STAR) {
            endUserInput();
        } else {
            setStatusString("{ " + userInputBuffer + " }");
        }
        repaint();
    }

    private void beginUserInput() {
        setPauseScreenEnabled(false);
        adjustingVolumeManually = true;
        // Clears up to two characters; StringBuffer.delete clamps the end, so the empty buffer on
        // first use is fine, and afterwards the buffer always holds exactly two characters.
        userInputBuffer.delete(0, 2);
        userInputBuffer.append("00");
        setStatusString("{ " + userInputBuffer + " }");
        repaint();
    }

    /**
     * Apply the manual volume setting, and leave manual
     * volume adjustment mode.
     */
    private void endUserInput() {
        adjustingVolumeManually = false;
        byte volume = 0;
        try {
            // Two digits always fit in a byte: "42" gives 42, while "00" gives 0, which cancels
            // without a network call.
            volume = Byte.parseByte(userInputBuffer.toString());
        } catch (NumberFormatException e) {
        }
        // Zero or a parse failure leaves the mode quietly, clearing the status and re-enabling the
        // pause screen that beginUserInput disabled.
        if (volume > 0) {
            volumeAdjustment(volume);
        } else {
            setStatusString("");
            setPauseScreenEnabled(true);
            repaint();
        }
    }

    private void processUserInput(int keyCode) {
        // Shifts the last digit left, so typing 4, 2, 7 after "00" yields "04", "42", then "27".
        if (userInputBuffer.length() == 2) {
            userInputBuffer.setCharAt(0, userInputBuffer.charAt(1));
        }
        // Takes the first character of the key's name as the new last digit.
        userInputBuffer.setCharAt(1, this.getKeyName(keyCode).charAt(0));
        setStatusString("{ " + userInputBuffer + " }");
    }
}
