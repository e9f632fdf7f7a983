/*
 * Displays a full-screen loading message with a percentage. setLoadStatus stores the value,
 * requests a repaint and then sleeps 200 ms on the caller's thread so each step stays visible;
 * paint draws nothing once the status exceeds 100.
 */
package com.ixvitra.moreco.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadCanvas extends Canvas {

	private int loadStatus;

	public LoadCanvas() {
		loadStatus = 0;
	}

	public void paint(Graphics g) {
		if (loadStatus <= 100) {
			drawLoadStatus(g);
		}
	}

	private void drawLoadStatus(Graphics g) {
		// draw background
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		// draw status bar
		g.setColor(0x000000);
		g.drawLine(0, getHeight(), getWidth(), getHeight());
		// draw status string
		String text = "Loading..." + loadStatus + "%";
		// Top-anchored one font height above the bottom edge, so the text sits on the screen's
		// last line.
		g.drawString(text, 0, getHeight() - Font.getDefaultFont().getHeight(),
				Graphics.TOP | Graphics.LEFT);
	}

	public void setLoadStatus(int loadStatus) {
		this.loadStatus = loadStatus;
		updateLoadStatus();
	}

	private void updateLoadStatus() {
		repaint();
		// Pause briefly so the loading progress is visible
		try {
			Thread.sleep(200);
		} catch (Exception e) {
		}
	}
}
