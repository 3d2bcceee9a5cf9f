/*
 * Stand-in for the Facebook SDK 3.x requests web dialog: a plain dialog with the bundle's title
 * and message. Send completes with a Bundle holding a new "request" id; Cancel completes with a
 * FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * Send and Cancel each call the listener once; unlike the SDK's dialog, no web page is loaded.
 */
public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static long s_nextRequestId = 1;

	private final AlertDialog m_dialog;

	private WebDialog(AlertDialog dialog) {
		m_dialog = dialog;
	}

	public void show() {
		m_dialog.show();
	}

	public static class RequestsDialogBuilder {
		private final Context m_context;
		private final Bundle m_parameters;
		private OnCompleteListener m_listener;

		/**
		 * The session is ignored here; the SDK's builder throws a FacebookException when given a
		 * session that is not open.
		 */
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			m_context = context;
			m_parameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			m_listener = listener;
			return this;
		}

		public WebDialog build() {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(m_context);
			alertBuilder.setTitle(m_parameters.getString("title"));
			alertBuilder.setMessage(m_parameters.getString("message"));
			alertBuilder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Bundle values = new Bundle();
					values.putString("request", nextRequestId());
					complete(values, null);
				}
			});
			alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					complete(null, new FacebookOperationCanceledException("User canceled the request"));
				}
			});
			return new WebDialog(alertBuilder.create());
		}

		private void complete(Bundle values, FacebookException error) {
			if (m_listener != null) {
				m_listener.onComplete(values, error);
			}
		}
	}

	private static synchronized String nextRequestId() {
		return String.valueOf(s_nextRequestId++);
	}
}
