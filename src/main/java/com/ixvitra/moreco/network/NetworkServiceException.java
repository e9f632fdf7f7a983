/*
 * Base exception for network failures; the no-argument form uses a generic message.
 */
package com.ixvitra.moreco.network;

public class NetworkServiceException extends Exception {
	public NetworkServiceException() {
		super("Network Error occured");
	}

	public NetworkServiceException(String e) {
		super(e);
	}
}
