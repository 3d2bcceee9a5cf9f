/*
 * The layer that the native engine drives: it owns the engine's wrapper, the in-app browser and
 * the Facebook manager, and gives them the activity, localized strings and the shared dialogs.
 * The app's Activity creates it in onCreate; the engine reaches the two parts through
 * getM_browser and getM_facebookManager.
 */
package com.alrono.bedrock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.webkit.CookieManager;
import android.widget.ProgressBar;

import com.alrono.bedrock.facebook.brFacebookManager;
import com.alrono.bedrock.ui.brBrowser;
import com.alrono.bedrock.wrapper.BedrockWrapper;

public class BedrockInterface {
	private Activity m_applicationActivity;
	private BedrockWrapper m_wrapper;
	private brBrowser m_browser;
	private brFacebookManager m_facebookManager;
	/**
	 * The one dialog slot shared by the connection-lost and Facebook-disabled dialogs; a new one
	 * shows only while it is empty.
	 */
	private AlertDialog m_connectionLostDialog = null;
	private AlertDialog m_reconnectionDialog = null;

	public BedrockInterface(Activity applicationActivity) {
		m_applicationActivity = applicationActivity;
		m_wrapper = new BedrockWrapper();
		m_browser = new brBrowser(this);
		m_facebookManager = new brFacebookManager(this);
		m_browser.initializeUserAgentString();
	}

	public Activity getM_applicationActivity() {
		return m_applicationActivity;
	}

	public Context getM_applicationContext() {
		return m_applicationActivity.getApplicationContext();
	}

	public BedrockWrapper getM_wrapper() {
		return m_wrapper;
	}

	public brBrowser getM_browser() {
		return m_browser;
	}

	public brFacebookManager getM_facebookManager() {
		return m_facebookManager;
	}

	public void CloseWebFromButton() {
		m_browser.webvcCloseBrowser();
	}

	public CookieManager getM_webViewCookieManager() {
		return m_browser.getM_webViewCookieManager();
	}

	public ProgressBar getM_pageLoadProgressBar() {
		return m_browser.getM_pageLoadProgressBar();
	}

	public void setBrowserInvisible() {
		m_browser.setBrowserInvisible();
	}

	/**
	 * The app's string resource of that name.
	 */
	public String getLocalizedString(String name) {
		int stringID = m_applicationActivity.getResources().getIdentifier(name, "string", m_applicationActivity.getPackageName());
		return m_applicationActivity.getResources().getString(stringID);
	}

	public void displayErrorDialog(String title, String message) {
		final String finalTitle = title;
		final String finalMessage = message;
		final String finalOkText = getLocalizedString("loc_OK");
		m_applicationActivity.runOnUiThread(new Runnable() { public void run() {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(m_applicationActivity);
			alertBuilder.setTitle(finalTitle);
			alertBuilder.setMessage(finalMessage);
			alertBuilder.setPositiveButton(finalOkText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alertBuilder.create().show();
		}});
	}

	/**
	 * Shown only while the shared slot is empty; the Log Out button appears only when its text is
	 * not empty.
	 */
	public void displayConnectionLostDialog(String title, String message, String okText, String logOutText) {
		final String finalTitle = title;
		final String finalMessage = message;
		final String finalOkText = okText;
		final String finalLogOutText = logOutText;
		m_applicationActivity.runOnUiThread(new Runnable() { public void run() {
			if (m_connectionLostDialog == null) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(m_applicationActivity);
				alertBuilder.setTitle(finalTitle);
				alertBuilder.setMessage(finalMessage);
				alertBuilder.setCancelable(false);
				alertBuilder.setPositiveButton(finalOkText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						m_connectionLostDialog = null;
						dialog.cancel();
					}
				});
				if (finalLogOutText != null && !finalLogOutText.isEmpty()) {
					alertBuilder.setNegativeButton(finalLogOutText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							m_connectionLostDialog = null;
							m_wrapper.LogOut();
							dialog.cancel();
						}
					});
				}
				m_connectionLostDialog = alertBuilder.create();
				m_connectionLostDialog.show();
			}
		}});
	}

	public AlertDialog getM_connectionLostDialog() {
		return m_connectionLostDialog;
	}

	public void setM_connectionLostDialog(AlertDialog connectionLostDialog) {
		m_connectionLostDialog = connectionLostDialog;
	}

	public void dismissReconnectionDialog() {
		if (m_reconnectionDialog != null) {
			m_reconnectionDialog.dismiss();
			m_reconnectionDialog = null;
		}
	}

	/**
	 * True on screens of the large size class or more.
	 */
	public static boolean isTablet(Context context) {
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
