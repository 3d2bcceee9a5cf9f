/*
 * Stand-in for the Facebook SDK 3.x session; it plays Facebook's sign-in service, which is not
 * reached here. openForRead shows a plain "Log In"/"Cancel" dialog in place of the sign-in
 * screen, and requestNewPublishPermissions an "Allow"/"Cancel" one. An opened session's token and
 * permissions are cached in the app's preferences, so that a newly built session starts in
 * CREATED_TOKEN_LOADED and opens without the dialog; closeAndClearTokenInformation erases them.
 * State changes reach the callbacks on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Dialog outcomes and state changes all pass through setState, which copies the callback list and
 * posts the calls, so openForRead on a CREATED session returns in OPENING and the answer arrives
 * later on the main thread.
 */
public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context m_context;
		private String m_applicationId;

		public Builder(Context context) {
			m_context = context;
		}

		public Builder setApplicationId(String applicationId) {
			m_applicationId = applicationId;
			return this;
		}

		/**
		 * A null application id just becomes part of the preferences name here, whereas the SDK's
		 * Builder falls back to the id in the app's manifest metadata.
		 */
		public Session build() {
			return new Session(m_context, m_applicationId);
		}
	}

	public static class OpenRequest {
		private final Activity m_activity;

		public OpenRequest(Activity activity) {
			m_activity = activity;
		}
	}

	public static class NewPermissionsRequest {
		private final Activity m_activity;
		private final List<String> m_permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			m_activity = activity;
			m_permissions = permissions;
		}
	}

	private static final String kTokenCacheName = "com.facebook.stub.TokenCache";
	private static final String kTokenPermissionsKey = "permissions";
	private static final String kReadPermission = "public_profile";

	private static Session s_activeSession = null;

	private final SharedPreferences m_tokenCache;
	private final List<StatusCallback> m_callbacks = new ArrayList<StatusCallback>();
	private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
	private SessionState m_state;
	private List<String> m_permissions = new ArrayList<String>();

	private Session(Context context, String applicationId) {
		m_tokenCache = context.getSharedPreferences(kTokenCacheName + "." + applicationId, Context.MODE_PRIVATE);
		Set<String> cachedPermissions = m_tokenCache.getStringSet(kTokenPermissionsKey, null);
		if (cachedPermissions != null) {
			m_permissions.addAll(cachedPermissions);
			m_state = SessionState.CREATED_TOKEN_LOADED;
		} else {
			m_state = SessionState.CREATED;
		}
	}

	public static Session getActiveSession() {
		return s_activeSession;
	}

	public static void setActiveSession(Session session) {
		s_activeSession = session;
	}

	public void addCallback(StatusCallback callback) {
		synchronized (m_callbacks) {
			m_callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (m_callbacks) {
			m_callbacks.remove(callback);
		}
	}

	public SessionState getState() {
		return m_state;
	}

	public boolean isOpened() {
		return m_state == SessionState.OPENED || m_state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(m_permissions);
	}

	public void openForRead(OpenRequest openRequest) {
		if (m_state == SessionState.CREATED_TOKEN_LOADED) {
			setState(SessionState.OPENED, null);
		} else if (m_state == SessionState.CREATED) {
			setState(SessionState.OPENING, null);
			showDialog(openRequest.m_activity, "Log In", "Log In", new Runnable() { public void run() {
				m_permissions = new ArrayList<String>(Arrays.asList(kReadPermission));
				saveToken();
				setState(SessionState.OPENED, null);
			}}, new Runnable() { public void run() {
				setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Log in attempt aborted."));
			}});
		} else {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session in state " + m_state);
		}
	}

	public void requestNewPublishPermissions(final NewPermissionsRequest permissionsRequest) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
		}
		showDialog(permissionsRequest.m_activity, "Allow", "Allow " + permissionsRequest.m_permissions, new Runnable() { public void run() {
			for (String permission : permissionsRequest.m_permissions) {
				if (!m_permissions.contains(permission)) {
					m_permissions.add(permission);
				}
			}
			saveToken();
			setState(SessionState.OPENED_TOKEN_UPDATED, null);
		}}, null);
	}

	public void close() {
		setState(SessionState.CLOSED, null);
	}

	/**
	 * Only this stub's preference cache is cleared; the SDK's version also clears the Facebook
	 * cookies kept for its web views.
	 */
	public void closeAndClearTokenInformation() {
		m_tokenCache.edit().clear().commit();
		setState(SessionState.CLOSED, null);
	}

	private void saveToken() {
		m_tokenCache.edit().putStringSet(kTokenPermissionsKey, new HashSet<String>(m_permissions)).commit();
	}

	private void setState(final SessionState state, final Exception exception) {
		m_state = state;
		final List<StatusCallback> callbacks;
		synchronized (m_callbacks) {
			callbacks = new ArrayList<StatusCallback>(m_callbacks);
		}
		m_mainHandler.post(new Runnable() { public void run() {
			for (StatusCallback callback : callbacks) {
				callback.call(Session.this, state, exception);
			}
		}});
	}

	private void showDialog(final Activity activity, final String acceptText, final String message, final Runnable onAccept, final Runnable onCancel) {
		m_mainHandler.post(new Runnable() { public void run() {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
			alertBuilder.setTitle("Facebook");
			alertBuilder.setMessage(message);
			alertBuilder.setCancelable(false);
			alertBuilder.setPositiveButton(acceptText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					onAccept.run();
				}
			});
			alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (onCancel != null) {
						onCancel.run();
					}
				}
			});
			alertBuilder.create().show();
		}});
	}
}
