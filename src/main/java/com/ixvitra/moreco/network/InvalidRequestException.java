/*
 * Thrown by NetworkService when the server reply reports an invalid request.
 */
package com.ixvitra.moreco.network;

public class InvalidRequestException extends NetworkServiceException {}
