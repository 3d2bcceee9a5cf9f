/*
 * Stand-in for the Facebook SDK 3.x Graph error, holding the Graph API's error code, sub code,
 * type and message.
 */
package com.facebook;

public class FacebookRequestError {
	private final int m_errorCode;
	private final int m_subErrorCode;
	private final String m_errorType;
	private final String m_errorMessage;

	public FacebookRequestError(int errorCode, int subErrorCode, String errorType, String errorMessage) {
		m_errorCode = errorCode;
		m_subErrorCode = subErrorCode;
		m_errorType = errorType;
		m_errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return m_errorCode;
	}

	public int getSubErrorCode() {
		return m_subErrorCode;
	}

	public String getErrorType() {
		return m_errorType;
	}

	public String getErrorMessage() {
		return m_errorMessage;
	}

	@Override
	public String toString() {
		return "{HttpStatus: 400, errorCode: " + m_errorCode + ", errorType: " + m_errorType + ", errorMessage: " + m_errorMessage + "}";
	}
}
