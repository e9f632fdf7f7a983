/*
 * Shared LCDUI commands for OK, exit, back and help, each with priority 2, for screens to reuse.
 */
package com.ixvitra.moreco.gui.command;

import javax.microedition.lcdui.Command;

public interface Commands {
	public Command okCommand = new Command("Ok", Command.OK, 2);
	public Command exitCommand = new Command("eXit", Command.EXIT, 2);
	public Command backCommand = new Command("baCk", Command.BACK, 2);
	public Command helpCommand = new Command("hElp", Command.HELP, 2);
}
