/*
 * Abstract base canvas for the controller screens. It frames subclass content between a black
 * title bar at the top and a status bar at the bottom, and swaps that content for an animated ball
 * screen saver after a fixed delay. Callers use create() once, then show() and hide() any number
 * of times, and finally destroy(); each of these calls the matching moreco* hook. The first show()
 * starts a thread that slides the bars in. That thread then adds commands, sets initialized and
 * calls morecoShow(), and keys are ignored until it finishes. The saver runs on a timer thread and
 * shares displayingPauseScreen, pauseScreenEnabled and ballsIndex with the UI thread.
 */
package com.ixvitra.moreco.gui;

import com.ixvitra.moreco.gui.command.Commands;
import com.ixvitra.moreco.network.InvalidPasswordException;
import com.ixvitra.moreco.network.InvalidRequestException;
import com.ixvitra.moreco.network.NetworkServiceException;
import com.ixvitra.moreco.network.UnknownTypeException;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MediaCanvas extends Canvas
    implements
        CommandListener {

    private Form helpForm;

    private MorecoMIDlet midlet;

    private String statusString;

    /**
     * Milliseconds from scheduling (after the entry animation, on a later show(), or when the
     * pause screen is re-enabled) until the screen saver appears; ordinary key presses do not
     * restart this count.
     */
    private static final long SCREEN_SAVER_DELAY = 15000;

    /**
     * This first instance is never scheduled. schedulePauseScreen() builds a fresh task each time,
     * because a java.util.TimerTask can be scheduled only once.
     */
    private ScreenSaverTask screenSaverTask = new ScreenSaverTask(this);

    /**
     * A single background timer runs every saver task; destroy() cancels it, after which it
     * accepts no more tasks.
     */
    private Timer screenSaverTimer = new Timer();

    /**
     * Four saver frames, indexed 0 to 3 by ballsIndex in the order up, next, down, prev.
     */
    private Image[] imageBalls;

    private int ballsIndex;

    private boolean displayingPauseScreen;

    private boolean pauseScreenEnabled;

    private boolean userInputEnabled;

    private boolean showingCanvas;

    private boolean initialized;

    /**
     * Pixels by which both bars are pushed off screen. It starts at one font height, so the bars
     * are fully hidden, and the entry animation counts it down to 0.
     */
    private int topBottomAnimPos;

    public abstract String getTitle();

    protected abstract String getMorecoType();

    protected abstract String getHelpText();

    protected abstract void morecoCreate();

    protected abstract void morecoDestroy();

    protected abstract void morecoShow();

    protected abstract void morecoHide();

    protected abstract void morecoPaint(Graphics g);

    protected abstract void morecoKeyPressed(int keyCode);

    /**
     * Optional hook with an empty default. It runs on the animation thread after the bars have
     * slid in and before the commands are added.
     */
    protected void animateOnEntry() {
    }

    /**
     * The midlet is set first because loadPictures() reports failures through getMidlet().
     * getHelpText() is called by createHelp() before morecoCreate(), so it must not rely on state
     * that morecoCreate() sets up.
     */
    public final void create(MorecoMIDlet midlet) {
        setMidlet(midlet);
        topBottomAnimPos = Font.getDefaultFont().getHeight();
        loadPictures();
        createHelp();
        pauseScreenEnabled = true;
        userInputEnabled = true;
        morecoCreate();
    }

    /**
     * Cancelling the timer here is permanent, so no saver can appear after destroy().
     */
    public final void destroy() {
        showingCanvas = false;
        stopPauseScreen();
        screenSaverTimer.cancel();
        morecoDestroy();
    }

    /**
     * Until the entry animation has finished, show() only starts it; the animation thread makes
     * the calls of the normal path itself when it ends.
     */
    public final void show() {
        if (initialized) {
            showingCanvas = true;
            morecoShow();
            schedulePauseScreen();
        } else {
            animateEntry();
        }
    }

    public final void hide() {
        showingCanvas = false;
        stopPauseScreen();
        morecoHide();
    }

    /**
     * Back and Help are added only once the entry animation ends, so neither command is offered
     * while the bars slide in.
     */
    private void createCommands() {
        addCommand(Commands.backCommand);
        addCommand(Commands.helpCommand);
        setCommandListener(this);
    }

    /**
     * The help form shares this canvas as its listener; commandAction() tells the two apart
     * through showingCanvas.
     */
    private void createHelp() {
        helpForm = new Form("Help");
        helpForm.append(getHelpText());
        helpForm.addCommand(Commands.backCommand);
        helpForm.setCommandListener(this);
    }

    /**
     * On an IOException an alert shows the message, and frames loaded before the failure stay in
     * the array.
     */
    private void loadPictures() {
        try {
            imageBalls = new Image[4];
            imageBalls[0] = Image.createImage("/icons/greenball_up.png");
            imageBalls[1] = Image.createImage("/icons/greenball_next.png");
            imageBalls[2] = Image.createImage("/icons/greenball_down.png");
            imageBalls[3] = Image.createImage("/icons/greenball_prev.png");
        } catch (IOException io) {
            StringBuffer sb = new StringBuffer();
            sb.append("MediaCanvas could not load screen-saver images");
            sb.append("\n");
            sb.append(io.getMessage());
            getMidlet().showAlert("Error", sb.toString());
        }
    }

    private void setMidlet(MorecoMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Runs on its own thread so show() returns at once. Each step moves the bars one pixel every
     * 75 ms; with a 16-pixel font that is about 16 × 75 = 1200 ms, plus a 200 ms pause.
     */
    private void animateEntry() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (topBottomAnimPos > 0) {
                        topBottomAnimPos--;

                        // Slow down the pace a bit
                        Thread.sleep(75);

                        repaint();
                    }
                    // Freeze animation for a short time
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }

                animateOnEntry();
                createCommands();
                // Setting initialized here lets keyPressed() act and sends later show() calls down
                // the normal path.
                initialized = true;
                showingCanvas = true;
                schedulePauseScreen();
                morecoShow();

            }
        }).start();
    }

    /**
     * The task is only created when the pause screen is enabled, and each call creates a new task.
     */
    private void schedulePauseScreen() {
        if (isPauseScreenEnabled()) {
            screenSaverTask = new ScreenSaverTask(this);
            screenSaverTimer.schedule(screenSaverTask, SCREEN_SAVER_DELAY);
        }
    }

    /**
     * Cancelling a task does not stop a run() that is already looping. Clearing
     * displayingPauseScreen is what ends that loop, and the repaint restores normal content.
     */
    private void stopPauseScreen() {
        if (screenSaverTask != null) {
            setStatusString("");
            screenSaverTask.cancel();
            displayingPauseScreen = false;
        }
        repaint();
    }

    /**
     * While the saver is visible, a key only dismisses it and is not passed on; show() then
     * schedules a new saver.
     */
    protected final void keyPressed(int keyCode) {
        if (initialized && userInputEnabled) {
            if (isDisplayingPauseScreen()) {
                stopPauseScreen();
                show();
            } else {
                morecoKeyPressed(keyCode);
            }
        }
    }

    /**
     * hide() clears showingCanvas. So Back pressed on the help form (reached after Help hid the
     * canvas) returns to this canvas, while Back on the canvas itself goes to the midlet's menu
     * list.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == Commands.helpCommand) {
            hide();
            Display.getDisplay(getMidlet()).setCurrent(helpForm);
        } else if (c == Commands.backCommand) {
            if (showingCanvas) {
                hide();
                Display.getDisplay(getMidlet()).setCurrent(
                        getMidlet().getMenuList());
            } else {
                // Returning from the help form
                show();
                Display.getDisplay(getMidlet()).setCurrent(this);
            }
        }
    }

    /**
     * The bars are drawn before the subclass content or saver image, so that content can paint
     * over them.
     */
    protected final void paint(Graphics g) {
        drawBackground(g);
        drawTitle(g);
        drawStatusString(g);

        if (displayingPauseScreen) {
            drawPauseScreen(g);
        } else {
            morecoPaint(g);
        }
    }

    private void drawBackground(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * The bar's top sits at y = -topBottomAnimPos. With a 16-pixel font, an offset of 16 puts it
     * at -16, fully above the screen, and an offset of 0 puts it at the top.
     */
    private void drawTitle(Graphics g) {
        g.setColor(0);

        g.fillRect(0, 0 - topBottomAnimPos, getWidth(), Font.getDefaultFont()
                .getHeight());
        g.setColor(0xFFFFFF);
        g.drawString(getTitle(), getWidth() / 2, 0 - topBottomAnimPos,
                Graphics.HCENTER | Graphics.TOP);
    }

    private void drawStatusString(Graphics g) {
        // With height 200 and font height 16, an offset of 16 gives y = 200 (just below the
        // screen) and an offset of 0 gives y = 184.
        int y = (getHeight() + topBottomAnimPos)
                - Font.getDefaultFont().getHeight();
        g.setColor(0);
        g.fillRect(0, y, getWidth(), Font.getDefaultFont().getHeight());
        g.setColor(0xFFFFFF);
        g.drawString(getStatusString(), 0, y, Graphics.LEFT | Graphics.TOP);
    }

    private void drawPauseScreen(Graphics g) {
        g.drawImage(imageBalls[ballsIndex], getWidth() / 2, getHeight() / 2,
                Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * The first matching instanceof check wins. An exception of any other type produces an alert
     * with an empty message.
     */
    protected void handleException(Exception e) {
        StringBuffer sb = new StringBuffer();
        if (e instanceof InvalidPasswordException) {
            sb.append("Incorrect Password");
            sb.append("\n\n");
            sb.append("You cannot be authenticated by ");
            sb.append("the server");
        } else if (e instanceof InvalidRequestException) {
            sb.append("Invalid Request Format");
            sb.append("\n\n");
            sb.append("Server has encountered a malformed ");
            sb.append("MIDlet request.");
        } else if (e instanceof UnknownTypeException) {
            sb.append("Unknown Controller Type");
            sb.append("\n\n");
            sb.append("\"");
            sb.append(getMorecoType());
            sb.append("\" requests are not ");
            sb.append("known by the server.");
        } else if (e instanceof NetworkServiceException) {
            sb.append("Network Error");
            sb.append("\n\n");
            sb.append("Is server running?");
        }

        getMidlet().showAlert("Error", sb.toString());
    }

    protected void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    /**
     * Returns an empty string for null, so drawString() always gets text.
     */
    protected String getStatusString() {
        if (statusString == null) {
            return "";
        } else {
            return statusString;
        }
    }

    protected MorecoMIDlet getMidlet() {
        return midlet;
    }

    private boolean isDisplayingPauseScreen() {
        return displayingPauseScreen;
    }

    protected boolean isUserInputEnabled() {
        return userInputEnabled;
    }

    protected void setUserInputEnabled(boolean userInputEnabled) {
        this.userInputEnabled = userInputEnabled;
    }

    protected boolean isPauseScreenEnabled() {
        return pauseScreenEnabled;
    }

    /**
     * Beyond storing the flag, enabling schedules a saver immediately and disabling hides any
     * visible one.
     */
    protected void setPauseScreenEnabled(boolean pauseScreenEnabled) {
        this.pauseScreenEnabled = pauseScreenEnabled;
        if (pauseScreenEnabled) {
            schedulePauseScreen();
        } else {
            stopPauseScreen();
        }
    }

    /**
     * A static nested class that reaches the canvas only through the reference handed to its
     * constructor.
     */
    private static class ScreenSaverTask extends TimerTask {

        private final MediaCanvas mediaCanvas;

        private ScreenSaverTask(MediaCanvas mediaCanvas) {
            this.mediaCanvas = mediaCanvas;
        }

        public void run() {
            // The flag is checked again because the pause screen may have been disabled after this
            // task was scheduled.
            if (mediaCanvas.pauseScreenEnabled) {
                mediaCanvas.setStatusString("Press a key...");
                // The index is reset to 0 and then incremented before the first repaint, so the
                // first frame drawn is index 1 (next); the sequence then runs 1, 2, 3, 0, 1 and so
                // on.
                mediaCanvas.ballsIndex = 0;
                mediaCanvas.displayingPauseScreen = true;
                for (;;) {
                    // This flag is cleared only from outside this loop, by stopPauseScreen(). The
                    // loop then exits within about one 400 ms sleep.
                    if (mediaCanvas.displayingPauseScreen) {
                        try {
                            // Move
                            // Images are anti-clockwise: up, next, down, prev
                            mediaCanvas.ballsIndex++;
                            if (mediaCanvas.ballsIndex > 3) {
                                mediaCanvas.ballsIndex = 0;
                            }
                            mediaCanvas.repaint();

                            // Delay to avoid too speedy animation
                            Thread.sleep(400);
                        } catch (InterruptedException consumed) {
                        }
                    } else {
                        break;
                    }
                }
                // Erase screen-saver image(s) after it is disabled
                mediaCanvas.repaint();
            }
        }
    }
}
