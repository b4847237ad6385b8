/*
 * Wraps a response code with a message that always ends in that code, so ("Purchase", -1003) gives
 * "Purchase -1003". Only 0 counts as success.
 */
package com.ralsarex.aok.utils;

/** A billing operation's outcome: Play's response code (0 is OK) or IabHelper's own (negative). */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " " + response;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
