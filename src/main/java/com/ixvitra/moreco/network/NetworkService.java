/*
 * Sends command strings to a server over HTTP POST or a socket, as Preferences selects, and
 * returns the raw reply text. sendCommand opens the connection lazily through getCon and writes a
 * header once per new output stream: protocol version, password, type, an optional WTK flag and a
 * start line. It then writes the command, reads the reply and turns known error markers in it into
 * exceptions. Connection and streams are closed after every HTTP call and after every call outside
 * WTK test mode, while a WTK socket connection stays open between calls.
 */
package com.ixvitra.moreco.network;

import com.ixvitra.moreco.data.Preferences;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public class NetworkService {
	private Preferences pref = Preferences.getInstance();
	private String morecoType = null;

	private DataInputStream dis;
	private DataOutputStream dos;
	private StreamConnection con;

	/**
	 * Instances keyed by type string, shared by all callers of getInstance.
	 */
	private static Hashtable singletonMap = new Hashtable();

	private NetworkService(String morecoType) {
		this.morecoType = morecoType;
	}

	/**
	 * Returns the cached instance for this type, creating and storing one on the first request; a
	 * null type makes Hashtable throw NullPointerException.
	 */
	public static NetworkService getInstance(String morecoType) {
		NetworkService networkService = (NetworkService) singletonMap.get(morecoType);
		if (networkService == null) {
			networkService = new NetworkService(morecoType);
			singletonMap.put(morecoType, networkService);
		}
		return networkService;
	}

	/**
	 * Synchronized because every call on one instance uses the same streams and connection.
	 */
	public synchronized String sendCommand(String cmd) throws NetworkServiceException, InvalidPasswordException, InvalidRequestException, UnknownTypeException {
		try {
			// Output is set up first so the header and command are written before the reply is
			// read; for HTTP, opening the input stream is what sends the request.
			initializeOutputStream();
			writeCommand(cmd);
			initializeInputStream();
			String response = readResponse();
			evaluateResponse(response);
			return response;
		} catch (IOException e) {
			// Tearing down here makes the next call reconnect and resend the header.
			destroy();
			throw new NetworkServiceException(e.toString());
		} finally {
			// Kill HTTP connections, and sockets that were read to their end
			if (pref.getType() == Preferences.HTTP_CONNECTION || !wtkClient()) {
				destroy();
			}
		}
	}

	private void initializeInputStream() throws IOException {
		if (dis == null) {
			dis = new DataInputStream(getCon().openInputStream());
		}
	}

	private void initializeOutputStream() throws IOException {
		if (dos == null) {
			dos = new DataOutputStream(getCon().openOutputStream());
			initializeMorecoCommunication();
		}

	}

	/**
	 * Each close sits in its own try, so a stream that was never opened or fails to close does not
	 * stop the later ones.
	 */
	public void destroy() {
		try {
			dis.close();
			dis = null;
		} catch (Exception e) {

		}
		try {
			dos.flush();
		} catch (Exception e) {

		}
		try {
			dos.close();
		} catch (Exception e) {

		}
		dos = null;
		try {
			con.close();
			con = null;
		} catch (Exception e) {

		}
	}

	private void evaluateResponse(String response) throws InvalidPasswordException, InvalidRequestException, UnknownTypeException, NetworkServiceException {
		// Markers match anywhere in the reply and are checked in this order, so a reply holding
		// several raises the first one listed; an empty reply also counts as failure.
		if (response.indexOf("invalid-password-exception") != -1) {
			throw new InvalidPasswordException();
		}

		if (response.indexOf("invalid-request-exception") != -1) {
			throw new InvalidRequestException();
		}

		if (response.indexOf("unknown-type-exception") != -1) {
			throw new UnknownTypeException();
		}

		if (response.equals("")) {
			throw new NetworkServiceException("No data received");
		}
	}

	private String readResponse() throws IOException {
		StringBuffer result = new StringBuffer();
		byte[] buffer = new byte[64];
		int n = 0;

		// Reads in 64-byte chunks; outside WTK mode only end of stream ends the loop, which is why
		// such connections are closed after each call.
		while ((n = dis.read(buffer)) != -1) {
			result.append(new String(buffer, 0, n));

			// In WTK test mode the server marks the end of its output with
			// "moreco-server-done", so stop reading once that marker shows up,
			// even when it came in two reads
			if (wtkClient()) {
				if (result.toString().indexOf("moreco-server-done") != -1) {
					break;
				}
			}
		}
		return result.toString();
	}

	private void initializeMorecoCommunication() throws IOException {
		dos.write(("moreco-protocol=" + pref.getMidletVersion() + "\n").getBytes());
		dos.write(("moreco-pass=" + pref.getServerPassword() + "\n").getBytes());
		dos.write(("moreco-type=" + morecoType + "\n").getBytes());
		if (wtkClient()) {
			dos.write("moreco-wtk\n".getBytes());
		}
		dos.write("moreco-start\n".getBytes());
	}

	private void writeCommand(String cmd) throws IOException {
		dos.write(("moreco-command=" + cmd + "\n").getBytes());
		// Only HTTP gets the end line and a flush, which finish the request body.
		if (pref.getType() == Preferences.HTTP_CONNECTION) {
			dos.write("moreco-end\n".getBytes());
			dos.flush();
		}
	}

	private StreamConnection getCon() throws IOException {
		if (con == null) {
			StringBuffer serverAddress = new StringBuffer();
			serverAddress.append(pref.getServerAddress());
			serverAddress.append(":");
			serverAddress.append(pref.getServerPort());
			if (pref.getType() == Preferences.HTTP_CONNECTION) {
				// Opens a HTTP Connection
				serverAddress.insert(0, "http://");
				con = (HttpConnection) Connector.open(serverAddress.toString(), Connector.READ_WRITE);
				((HttpConnection) con).setRequestMethod(HttpConnection.POST);
				((HttpConnection) con).setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				((HttpConnection) con).setRequestProperty("Connection", "Close");
			} else if (pref.getType() == Preferences.SOCKET_CONNECTION) {
				// Opens a TCP Connection (sockets)
				serverAddress.insert(0, "socket://");
				con = (StreamConnection) Connector.open(serverAddress.toString(), Connector.READ_WRITE);
			}
		}
		return con;
	}

	/**
	 * ConnectionNotFoundException means the socket scheme is unsupported, while any other
	 * IOException, such as a refused connection, still shows that the scheme exists.
	 */
	public static boolean supportSockets() {
		Connection c = null;
		try {
			c = Connector.open("socket://localhost:80", Connector.READ_WRITE);
			return true;
		} catch (ConnectionNotFoundException cnfe) {
			return false;
		} catch (IOException e) {
			return true;
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (IOException ce) {

				}
			}
		}
	}

	private boolean wtkClient() {
		return pref.isWtkTestModeEnabled();
	}
}
