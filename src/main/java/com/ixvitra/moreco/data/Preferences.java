/*
 * Keeps the application's connection settings in one lazily created instance and persists them in
 * a single record of the MIDP record store "SettingsStore". getInstance builds the instance with
 * defaults and then loads record 1 if one exists; store serializes the current values back into
 * that same record. Both paths open the store, work on it and close it in a finally block, so no
 * store handle is held between calls. The serialized layout is address, password, a
 * connection-type code and port, written and read in that order; the MIDlet version and test-mode
 * flag live only in memory.
 */
package com.ixvitra.moreco.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This class encapsulates access to the configuration data. Application modules,
 * whether GUI or network, use this class to retrieve configuration data and
 * to store configuration data.
 */
public class Preferences {

	/**
	 * Two distinct instances used as identity tokens; the code compares them with == and maps them
	 * to the codes 0 and 1 when serializing.
	 */
	public static final ConnectionType HTTP_CONNECTION = new ConnectionType();
	public static final ConnectionType SOCKET_CONNECTION = new ConnectionType();

	private static final String SETTINGS_STORE = "SettingsStore";
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static Preferences singleton;

	// Properties
	private boolean installed;
	/**
	 * HTTP stays in effect when no record exists or reading fails before the type code is read.
	 */
	private ConnectionType type = HTTP_CONNECTION;
	private int serverPort;
	private String serverPassword;
	private String serverAddress;
	private String midletVersion;
	private boolean wtkTestModeEnabled;

	/**
	 * These defaults remain for any field the stored record does not overwrite.
	 */
	private Preferences() {
		// Set default values
		serverPort = 80;
		serverPassword = "";
		serverAddress = "";
	}

	public static Preferences getInstance() {
		if (singleton == null) {
			singleton = new Preferences();
			// initialize runs after the constructor so the defaults are in place before stored
			// values replace them.
			singleton.initialize();
		}
		return singleton;
	}

	public boolean isInstalled() {
		return installed;
	}

	/**
	 * Stores the preferences. Returns false when they could not be written.
	 */
	public boolean store() {
		RecordStore store = null;
		try {
			store = getRecordStore();
			byte[] dataBuffer = getSettingsAsBytes();
			// Settings occupy a single record: overwrite record 1 when it exists, otherwise add
			// it; the first record added to a new store gets ID 1, which initialize reads.
			if (store.getNumRecords() > 0) {
				store.setRecord(1 /* index */, dataBuffer, 0, dataBuffer.length);
			} else {
				store.addRecord(dataBuffer, 0, dataBuffer.length);
			}
			// Marks the settings as installed only after a successful write.
			installed = true;
			return true;
		} catch (RecordStoreException e) {
			return false;
		} finally {
			closeRecordStore(store);
		}
	}

	/**
	 * Initialize the configuration from persistant storage or default settings.
	 */
	private void initialize() {
		RecordStore store = null;
		try {
			store = getRecordStore();
			// An empty store means first run: installed stays false and the defaults remain.
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				ByteArrayInputStream bytes = new ByteArrayInputStream(data);
				DataInputStream reader = new DataInputStream(bytes);
				setServerAddress(reader.readUTF());
				setServerPassword(reader.readUTF());
				// Code 0 maps to HTTP and any other value to socket, mirroring the 0/1 written by
				// getSettingsAsBytes.
				setType(reader.readInt() == 0 ? HTTP_CONNECTION : SOCKET_CONNECTION);
				setServerPort(reader.readInt());
				installed = true;
			} else {
				installed = false;
			}
		} catch (RecordStoreException e) {
		} catch (IOException e) {
		} finally {
			// Exceptions above are ignored, so a failed read leaves fields read so far loaded, the
			// rest at defaults, and installed false.
			closeRecordStore(store);
		}
	}

	private RecordStore getRecordStore() throws RecordStoreException {
		// The true flag creates the store if it does not yet exist, so a first-run read sees zero
		// records instead of an exception.
		return RecordStore.openRecordStore(SETTINGS_STORE, true);
	}

	private void closeRecordStore(RecordStore store) {
		if (store != null) {
			try {
				// Errors while closing are ignored so they cannot mask the result of store or
				// initialize.
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private byte[] getSettingsAsBytes() {
		byte[] data = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(bytes);
			writer.writeUTF(serverAddress);
			writer.writeUTF(serverPassword);
			// Identity check: HTTP is written as 0, every other type as 1.
			writer.writeInt(type == HTTP_CONNECTION ? 0 : 1);
			writer.writeInt(serverPort);
			data = bytes.toByteArray();
			bytes.close();
			writer.close();
		} catch (IOException e) {
		}
		return data;
	}

	// Getters and setters
	public int getServerPort() {
		return serverPort;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public String getServerPassword() {
		return serverPassword;
	}

	public ConnectionType getType() {
		return type;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void setServerAddress(String serverAddress) {
		// remove leading 'http://'.
		if (serverAddress != null && serverAddress.startsWith("http://")) {
			serverAddress = serverAddress.substring(7);
		}
		this.serverAddress = serverAddress;
	}

	public void setServerPassword(String serverPassword) {
		this.serverPassword = serverPassword;
	}

	public void setType(ConnectionType type) {
		this.type = type;
	}

	public String getMidletVersion() {
		return midletVersion;
	}

	public void setMidletVersion(String midletVersion) {
		this.midletVersion = midletVersion;
	}

	public boolean isWtkTestModeEnabled() {
		return wtkTestModeEnabled;
	}

	public void setWtkTestModeEnabled(boolean wtkTestModeEnabled) {
		this.wtkTestModeEnabled = wtkTestModeEnabled;
	}

	private static class ConnectionType {
	}
}
