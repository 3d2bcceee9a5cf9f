/*
 * Stand-in for the Facebook SDK 3.x Graph request; it plays the Graph service, which is not
 * reached here. executeAsync answers on the main thread: an error with the Graph API's code when
 * the session is not open (190), lacks publish_actions (200) or the parameters are empty (100);
 * otherwise it logs the method, path and parameters and answers with a new object id.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.TreeSet;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private static final String kLogTag = "FacebookGraphStub";
	private static final String kPublishPermission = "publish_actions";
	private static long s_nextObjectId = 1;

	private final Session m_session;
	private final String m_graphPath;
	private final Bundle m_parameters;
	private final HttpMethod m_httpMethod;
	private final Callback m_callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		m_session = session;
		m_graphPath = graphPath;
		m_parameters = (parameters != null) ? parameters : new Bundle();
		m_httpMethod = httpMethod;
		m_callback = callback;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
			Response response = execute();
			if (m_callback != null) {
				m_callback.onCompleted(response);
			}
		}});
	}

	private Response execute() {
		if (m_session == null || !m_session.isOpened()) {
			return new Response(null, new FacebookRequestError(190, 0, "OAuthException", "An active access token must be used."));
		}
		if (m_httpMethod == HttpMethod.POST && !m_session.getPermissions().contains(kPublishPermission)) {
			return new Response(null, new FacebookRequestError(200, 0, "OAuthException", "(#200) The user hasn't authorized the application to perform this action"));
		}
		if (m_parameters.isEmpty()) {
			return new Response(null, new FacebookRequestError(100, 0, "OAuthException", "(#100) Missing parameters"));
		}
		StringBuilder parameterText = new StringBuilder();
		for (String key : new TreeSet<String>(m_parameters.keySet())) {
			parameterText.append(parameterText.length() == 0 ? "" : "&").append(key).append('=').append(m_parameters.get(key));
		}
		Log.i(kLogTag, m_httpMethod + " " + m_graphPath + " " + parameterText);
		return new Response(nextObjectId(), null);
	}

	private static synchronized String nextObjectId() {
		return String.valueOf(s_nextObjectId++);
	}
}
