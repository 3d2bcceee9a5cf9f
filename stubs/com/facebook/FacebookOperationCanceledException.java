/*
 * Stand-in for the Facebook SDK 3.x exception that reports a dialog cancelled by the user.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
