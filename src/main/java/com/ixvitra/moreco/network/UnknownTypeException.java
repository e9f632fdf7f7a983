/*
 * Thrown by NetworkService when the server reply reports an unknown type.
 */
package com.ixvitra.moreco.network;

public class UnknownTypeException extends NetworkServiceException {}
