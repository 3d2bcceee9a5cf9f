/*
 * Connects native game code to the Facebook Android SDK: it manages one login session, posts to
 * the Graph API and shows dialogs, reporting results through static native delegate methods that
 * always run on the activity's UI thread. A session must first be built by restartFacebookSession,
 * because openFacebookSession does nothing while m_facebookSession is null. authorizeFacebook then
 * opens it for reading, and FacebookSessionStatusCallback asks for publish permission once it
 * opens. Wall posts and actions go ahead only when getFacebookAuthorized reports the publish
 * permission. Actions take three steps that share the m_facebookAction_ fields:
 * facebookBeginAction, then facebookAddParameter once per expected parameter, then
 * facebookCommitAction.
 */
package com.alrono.bedrock.facebook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.alrono.bedrock.BedrockInterface;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class brFacebookManager {

	/**
	 * Graph API parameter names used as Bundle keys for wall posts and request dialogs.
	 */
	private final static String kFacebookNameKey = "name";
	private final static String kFacebookCaptionKey = "caption";
	private final static String kFacebookDescriptionKey = "description";
	private final static String kFacebookLinkURLKey = "link";
	private final static String kFacebookPictureURLKey = "picture";
	private final static String kFacebookSourceURLKey = "source";
	private final static String kFacebookMessageKey = "message";
	private final static String kFacebookAppRequests = "apprequests";
	private final static String kFacebookTitleKey = "title";
	private final static String kFacebookGraphPathPostWall = "me/feed";

	private BedrockInterface m_parent;

	/**
	 * Values returned by getFacebookAuthorized; only kFacebookAuthorized means the open session
	 * holds the publish permission.
	 */
	private final static int kFacebookNotAuthorized = 0;
	private final static int kFacebookAuthorized = 1;

	/**
	 * Pending action state written by facebookBeginAction, filled by facebookAddParameter and read
	 * by facebookCommitAction.
	 */
	private String m_facebookAction_NamespaceAndType;
	private String m_facebookAction_ObjectType;
	private String m_facebookAction_ObjectURL;
	private Bundle m_facebookAction_Parameters;

	/**
	 * Commit checks that these two counts are equal; they must match exactly or nothing is posted.
	 */
	private int m_facebookAction_ParameterCount;
	private int m_facebookAction_ParametersAdded;

	/**
	 * Implemented in native code; every call site in this class posts them to the UI thread via
	 * runOnUiThread.
	 */
	private static native void delegateFacebookEnable();
	private static native void delegateFacebookRequestLoadedCallback();
	private static native void delegateFacebookRequestFailedCallback (int errorCode);
	private static native void delegateFacebookLoginForReadCallback ();
	private static native void delegateFacebookLoginForPublishCallback ();
	private static native void delegateFacebookLoginFailedCallback ();
	private static native void delegateFacebookCreateSessionCallback ();

	 private static final String kPublishPermissionString = "publish_actions";
     private static final List<String> kPublishPermissions = Arrays.asList(kPublishPermissionString);
     /**
      * Kept equal to Session.getActiveSession() by restartFacebookSession and the close methods;
      * requests and dialogs pass this field while status checks read the active session.
      */
     private Session m_facebookSession;
     private Session.StatusCallback m_facebookStatusCallback = null;
     private boolean m_facebookRequestingPublishPermissions = false;
     private String m_savedAppId = null;

	public brFacebookManager(BedrockInterface parent) {
		m_parent = parent;

	}

	/**
	 * Maps session state changes to native callbacks; CREATED, OPENING and CLOSED are only logged.
	 */
	private class FacebookSessionStatusCallback implements Session.StatusCallback {
		public void call(Session session, SessionState state, Exception exception) {

			switch (state) {
			case CREATED:
				Log.d("BedrockInterface", "FacebookSessionStatusCallback status: CREATED");
				break;
			case CREATED_TOKEN_LOADED:
				Log.d("BedrockInterface", "FacebookSessionStatusCallback status: CREATED_TOKEN_LOADED");
				break;
			case OPENING:
				Log.d("BedrockInterface", "FacebookSessionStatusCallback status: OPENING");
				break;
			case OPENED:
				Log.d("BedrockInterface", "FacebookSessionStatusCallback status: OPENED");
				m_parent.getM_applicationActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// On first open the session holds read permissions only, so the read
						// callback fires and a publish permission request follows; if publish is
						// already granted, the publish callback fires instead.
						if(getFacebookAuthorized() != kFacebookAuthorized) {
							// Opened for read only, so request publish permissions
							brFacebookManager.delegateFacebookLoginForReadCallback();
							Session.getActiveSession()
									.requestNewPublishPermissions(
											new Session.NewPermissionsRequest(m_parent.getM_applicationActivity(), kPublishPermissions));
						} else {

							brFacebookManager.delegateFacebookLoginForPublishCallback();

						}

					}
				});

				break;
			// Reports to the read callback only, not the publish one.
			case OPENED_TOKEN_UPDATED:
				Log.d("BedrockInterface", "FacebookSessionStatusCallback status: OPENED_TOKEN_UPDATED");

				// Executed on Main Thread.
				m_parent.getM_applicationActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						brFacebookManager.delegateFacebookLoginForReadCallback();
					}
				});
				break;
			case CLOSED_LOGIN_FAILED:
				Log.d("BedrockInterface", "FacebookSessionStatusCallback status: CLOSED_LOGIN_FAILED");

				// Executed on Main Thread.
				m_parent.getM_applicationActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						brFacebookManager.delegateFacebookLoginFailedCallback();
					}
				});
				break;
			case CLOSED:
				Log.d("BedrockInterface", "FacebookSessionStatusCallback status: CLOSED");
				break;
			}
		}
	}

	// Asynchronous callback for Graph API post requests.
	private class FacebookRequestCallback implements Request.Callback {
		public void onCompleted(Response response) {
			Log.i("BedrockInterface", "BedrockFacebook: postRequest result: " + response.toString());

			// A null error means success; otherwise only the error code reaches native code, while
			// the sub code, type and message are just logged.
			final FacebookRequestError requestError = response.getError();

			if (requestError == null) {

				m_parent.getM_applicationActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						brFacebookManager.delegateFacebookRequestLoadedCallback();
					}
				});

			} else {
				// Declared final so the Runnable below can capture it.
				final int errorCode = requestError.getErrorCode();
				int subCode = requestError.getSubErrorCode();
				String errorType = requestError.getErrorType();
				String errorMessage = requestError.getErrorMessage();

				Log.e("BedrockInterface", "BedrockFacebook: postRequest error: code: " + errorCode + " subCode: "
						+ subCode + " type: " + errorType + " message: " + errorMessage);

				m_parent.getM_applicationActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						brFacebookManager.delegateFacebookRequestFailedCallback(errorCode);
					}
				});

			}
		}
	}

	public boolean isFacebookSessionOpen() {
		Session currentSession = Session.getActiveSession();
		// True only when an active session exists and is open; permissions are not checked.
		if (currentSession != null && currentSession.isOpened()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Replaces any existing session with a fresh, unopened one for appID and makes it the active
	 * session, so getActiveSession elsewhere sees it.
	 */
	public void restartFacebookSession(String appID) {
		Log.d("BedrockInterface", "BedrockFacebook: called restartFacebookSession");
		m_facebookRequestingPublishPermissions = false;
		// Closing first detaches the old callback and clears both fields, so the old session's
		// later state changes no longer reach native code.
		closeFacebookSession();
		m_facebookStatusCallback = new FacebookSessionStatusCallback();
		Session.Builder sessionBuilder = new Session.Builder(m_parent.getM_applicationContext());
		sessionBuilder.setApplicationId(appID);
		m_facebookSession = sessionBuilder.build();
		m_facebookSession.addCallback(m_facebookStatusCallback);
		Session.setActiveSession(m_facebookSession);
		// Save the appID in case of terminal authorization failure which may need to restart a session
		m_savedAppId = appID;
	}

	public void closeFacebookSession() {
		Log.d("BedrockInterface", "BedrockFacebook: called closeFacebookSession");
		if(m_facebookSession != null) {
			// The callback is removed before closing so the close transition is not delivered to
			// it.
			m_facebookSession.removeCallback(m_facebookStatusCallback);
			m_facebookSession.close();
			Session.setActiveSession(null);

			m_facebookSession = null;
			m_facebookStatusCallback = null;
		}
	}

	/**
	 * Same as closeFacebookSession, but it also erases the cached token, so the next session
	 * starts in CREATED rather than CREATED_TOKEN_LOADED.
	 */
	public void closeFacebookSessionAndClearToken() {
		Log.d("BedrockInterface", "BedrockFacebook: called closeFacebookSessionAndClearToken");
		if(m_facebookSession != null) {
			m_facebookSession.removeCallback(m_facebookStatusCallback);
			m_facebookSession.closeAndClearTokenInformation();
			Session.setActiveSession(null);

			m_facebookSession = null;
			m_facebookStatusCallback = null;
		}
	}

	public void openFacebookSession() {
		if(m_facebookSession != null) {
			Log.d("BedrockInterface", "BedrockFacebook: called openFacebookSession");
			Session.OpenRequest openRequest =  new Session.OpenRequest(m_parent.getM_applicationActivity());
			// Opens the active session rather than the field; both refer to the same session after
			// restartFacebookSession.
			Session.getActiveSession().openForRead(openRequest);
		}
	}

	public int getFacebookAuthorized() {

		Session currentSession = Session.getActiveSession();

		int returnVal = kFacebookNotAuthorized;

		if (currentSession != null) {
			if (currentSession.isOpened()) {

				// Matching ignores case; any listed permission equal to publish_actions yields 1,
				// and a closed or missing session yields 0.
				for (String permission : currentSession.getPermissions()) {
					if (permission.equalsIgnoreCase(kPublishPermissionString)) {
						returnVal = kFacebookAuthorized;
						break;
					}
				}
			}
		}

		return returnVal;
	}

	public void authorizeFacebook() {

		Log.d("BedrockInterface", "BedrockFacebook: called authorizeFacebook");
		Session currentSession = Session.getActiveSession();

		if (currentSession != null) {
			SessionState currentState = currentSession.getState();

			if(currentState == SessionState.CREATED) {
				Log.d("BedrockInterface", "BedrockFacebook: SessionState.CREATED");
			} else if(currentState == SessionState.CREATED_TOKEN_LOADED) {
				Log.d("BedrockInterface", "BedrockFacebook: SessionState.CREATED_TOKEN_LOADED");
			}
			// Opens only an unopened session still in CREATED or CREATED_TOKEN_LOADED. In
			// CLOSED_LOGIN_FAILED it rebuilds the session but does not open it: the rebuilt
			// session is in CREATED, so a second authorizeFacebook call opens it.
			if (!currentSession.isOpened() && (currentState == SessionState.CREATED || currentState == SessionState.CREATED_TOKEN_LOADED)) {
				Log.d("BedrockInterface", "BedrockFacebook: calling openFacebookSession");
				openFacebookSession();
			} else if (currentState == SessionState.CLOSED_LOGIN_FAILED) {
				if(m_savedAppId != null) {
					restartFacebookSession(m_savedAppId);
				}
			}
		}
	}

	/* Displays a forced dialog asking the user if they would like to enable Facebook.
	 */
	public void facebookDisabledDialog() {
		
		// Strings are looked up on the calling thread and captured as finals for the UI Runnable.
		final String finalTitle = m_parent.getLocalizedString("loc_FacebookDisabledErrorTitle");
		final String finalMessage = m_parent.getLocalizedString("loc_FacebookDisabledErrorMessage");
		final String finalCancelText = m_parent.getLocalizedString("loc_FacebookDisabledErrorCancelButton");
		final String finalEnableText = m_parent.getLocalizedString("loc_FacebookDisabledErrorEnableButton");
		
		m_parent.getM_applicationActivity().runOnUiThread(
				new Runnable() {
					public void run() {
						// Shares the parent's connection-lost dialog slot, so nothing is shown
						// while another dialog occupies it.
						if (m_parent.getM_connectionLostDialog() == null) {
							// Dismiss any open reconnection dialog before showing the disabled message.
							m_parent.dismissReconnectionDialog();

							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(m_parent.getM_applicationActivity());
							alertBuilder.setTitle(finalTitle);
							alertBuilder.setMessage(finalMessage);
							// Not cancelable, so the user must press a button; both handlers clear
							// the shared slot so later dialogs can appear.
							alertBuilder.setCancelable(false);
							alertBuilder.setPositiveButton(finalEnableText, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									m_parent.setM_connectionLostDialog(null);
									delegateFacebookEnable();
									dialog.cancel();
								}
							});
							alertBuilder.setNegativeButton(finalCancelText, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									m_parent.setM_connectionLostDialog(null);
									dialog.cancel();
								}
							});
							AlertDialog dialog = alertBuilder.create();
							m_parent.setM_connectionLostDialog(dialog);
							
							m_parent.getM_connectionLostDialog().show();
						}
					}
				});
	}

	/**
	 * Posts to the user's feed only with publish permission and returns 0 whatever happens. Every
	 * argument must be non-null; an empty string leaves that key out, so ("hi", "", "", "", "",
	 * "", "") sends only message=hi.
	 */
	public int facebookPostToWall(String message, String pictureUrl, String link, String name, String caption, String description, String source) {

		Log.d("BedrockInterface", "BedrockFacebook: called facebookPostToWall");
		if (getFacebookAuthorized() == kFacebookAuthorized) {

			Bundle postParameters = new Bundle();

			if (!message.isEmpty()) {
				postParameters.putString(kFacebookMessageKey, message);
			}

			if (!pictureUrl.isEmpty()) {
				postParameters.putString(kFacebookPictureURLKey, pictureUrl);
			}

			if (!link.isEmpty()) {
				postParameters.putString(kFacebookLinkURLKey, link);
			}

			if (!name.isEmpty()) {
				postParameters.putString(kFacebookNameKey, name);
			}

			if (!caption.isEmpty()) {
				postParameters.putString(kFacebookCaptionKey, caption);
			}

			if (!description.isEmpty()) {
				postParameters.putString(kFacebookDescriptionKey, description);
			}

			if (!source.isEmpty()) {
				postParameters.putString(kFacebookSourceURLKey, source);
			}

			Log.d("BedrockInterface", "facebookPostToWall: " + message + ", " + name + ", " + caption);
			// Built here but executed on the UI thread; the outcome reaches native code through
			// FacebookRequestCallback.
			final Request postRequest = new Request(m_facebookSession, kFacebookGraphPathPostWall, postParameters,
					HttpMethod.POST, new FacebookRequestCallback());

			m_parent.getM_applicationActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					postRequest.executeAsync();
				}
			});

		}

		return 0;
	}

	/**
	 * Ignored without publish permission. It resets the added count to 0 and drops any earlier
	 * parameter Bundle; a new one is created only when numParameters is above 0.
	 */
	public void facebookBeginAction(String actionNamespaceAndType, String objectType, String objectURL, int numParameters) {

		Log.d("BedrockInterface", "BedrockFacebook: called facebookBeginAction");
		if (getFacebookAuthorized() == kFacebookAuthorized) {
			Log.d("BedrockInterface",
					"BedrockFacebook: facebookBeginAction engaged: " + actionNamespaceAndType + ", " + objectType + ", " + objectURL);
			m_facebookAction_NamespaceAndType = actionNamespaceAndType;
			m_facebookAction_ObjectType = objectType;
			m_facebookAction_ObjectURL = objectURL;
			m_facebookAction_ParameterCount = numParameters;
			m_facebookAction_ParametersAdded = 0;
			m_facebookAction_Parameters = null;
			if (numParameters > 0) {
				m_facebookAction_Parameters = new Bundle();
			}
		}
	}

	public void facebookAddParameter(String key, String value) {

		// Adds nothing unless a Bundle exists from facebookBeginAction; a repeated key overwrites
		// its value yet still raises the count.
		if (getFacebookAuthorized() == kFacebookAuthorized && m_facebookAction_Parameters != null) {
			Log.d("BedrockInterface", "facebookAddParameter: " + key + ", " + value);
			m_facebookAction_Parameters.putString(key, value);
			m_facebookAction_ParametersAdded += 1;
		}

	}

	/**
	 * Posts the pending action to "me/" plus the namespace and type, sending the object URL under
	 * the object-type key; it returns 0 in every case.
	 */
	public int facebookCommitAction() {

		if (getFacebookAuthorized() == kFacebookAuthorized) {

			// On a mismatch nothing is posted and the pending state stays as it was.
			if (m_facebookAction_ParametersAdded != m_facebookAction_ParameterCount) {
				Log.e("BedrockInterface", "facebookCommitAction parameter count mismatch");
			} else {

				Bundle postParameters = new Bundle();

				String graphPath = "me/" + m_facebookAction_NamespaceAndType;

				int parametersAdded = 0;

				String objectURL = m_facebookAction_ObjectURL;

				if (m_facebookAction_Parameters != null) {

					// Parameters become a query string in the order the key set yields them:
					// object URL "U" with a=1 and b=2 becomes "U?a=1&b=2".
					Set<String> keys = m_facebookAction_Parameters.keySet();

					for (String key : keys) {

						String value = m_facebookAction_Parameters.getString(key);

						if (parametersAdded == 0) {
							objectURL += "?" + key + "=" + value;
						} else {
							objectURL += "&" + key + "=" + value;
						}

						parametersAdded += 1;
					}
				}

				Log.d("BedrockInterface", "facebookCommitAction graphPath: " + graphPath + " objectURL: " + objectURL
						+ " action: " + m_facebookAction_ObjectType);

				postParameters.putString(m_facebookAction_ObjectType, objectURL);

				final Request postRequest = new Request(m_facebookSession, graphPath, postParameters, HttpMethod.POST,
						new FacebookRequestCallback());

				m_parent.getM_applicationActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						postRequest.executeAsync();
					}
				});

				// Clears the Bundle after a successful commit, so later facebookAddParameter calls
				// are ignored until the next facebookBeginAction.
				if (m_facebookAction_Parameters != null) {
					m_facebookAction_Parameters = null;
				}

			}
		}

		return 0;
	}

	/**
	 * Shows an app-requests web dialog; its outcome is only logged and no native callback is made.
	 */
	public void facebookDialog(String title, String message) {

		if (getFacebookAuthorized() == kFacebookAuthorized) {
			final String finalTitle = title;
			final String finalMessage = message;

			m_parent.getM_applicationActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					Bundle parameters = new Bundle();
					parameters.putString(kFacebookTitleKey, finalTitle);
					parameters.putString(kFacebookMessageKey, finalMessage);

					WebDialog.RequestsDialogBuilder dialogBuilder = new WebDialog.RequestsDialogBuilder(
							m_parent.getM_applicationActivity(), m_facebookSession, parameters);

					dialogBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

						@Override
						public void onComplete(Bundle values, FacebookException error) {
							if (error != null) {
								if (error instanceof FacebookOperationCanceledException) {
									Log.d("BedrockInterface", "facebookDialog, canceled exception");
								} else {
									Log.e("BedrockInterface", "facebookDialog, network error");
								}
							} else {
								// A non-null "request" id in the result means the request was
								// sent; a null one is treated as the user cancelling.
								final String requestId = values.getString("request");
								if (requestId != null) {
									Log.d("BedrockInterface", "facebookDialog, request sent");
								} else {
									Log.d("BedrockInterface", "facebookDialog, request canceled");
								}
							}
						}
					});

					WebDialog requestsDialog = dialogBuilder.build();
					requestsDialog.show();
				}
			});
		}

	}

}
