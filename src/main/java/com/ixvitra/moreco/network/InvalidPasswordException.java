/*
 * Thrown by NetworkService when the server reply reports an invalid password.
 */
package com.ixvitra.moreco.network;

public class InvalidPasswordException extends NetworkServiceException {}
