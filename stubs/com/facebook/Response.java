/*
 * Stand-in for the Facebook SDK 3.x Graph response: the new object's id on success, or an error.
 */
package com.facebook;

public class Response {
	private final String m_id;
	private final FacebookRequestError m_error;

	Response(String id, FacebookRequestError error) {
		m_id = id;
		m_error = error;
	}

	public FacebookRequestError getError() {
		return m_error;
	}

	@Override
	public String toString() {
		return "{Response: id: " + m_id + ", error: " + m_error + "}";
	}
}
