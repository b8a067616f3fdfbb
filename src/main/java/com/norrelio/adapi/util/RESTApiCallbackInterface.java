/*
 * Both methods receive the status code and the response body as text, so callers choose the
 * branch.
 */
package com.norrelio.adapi.util;

/**
 * Receives the outcome of one REST call: onSuccess for HTTP 200, onError for any other code, or
 * -1 when the call could not be made.
 */
public interface RESTApiCallbackInterface
{
	public void onSuccess(int httpcode, String retVal);

	public void onError(int httpcode, String retVal);
}
