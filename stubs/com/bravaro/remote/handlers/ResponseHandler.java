/*
 * Stand-in for the Bravaro platform SDK (com.bravaro), which no registry serves: the callback of
 * an asynchronous request.
 */
package com.bravaro.remote.handlers;

public class ResponseHandler {
	public void onSuccess(String response) {
	}

	public void onFailure(int statusCode, Throwable error) {
	}
}
