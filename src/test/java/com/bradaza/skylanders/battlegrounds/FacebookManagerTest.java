/*
 * Drives brFacebookManager against the Facebook Session and Request classes. Before each test the
 * session is restarted with a fixed app id. The login dialogs are answered by pressing buttons by
 * their text, and results are checked through the session's state, the engine's captured callback
 * lines and the lines Request logs under "FacebookGraphStub". Each post needs an open session with
 * publish_actions and non-empty parameters; otherwise the engine gets the failure callback with
 * the Graph error code.
 */
package com.bradaza.skylanders.battlegrounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.alrono.bedrock.facebook.brFacebookManager;
import com.facebook.Session;
import com.facebook.SessionState;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest extends EngineActivityTest {
	static final String kAppId = "1234567890";
	brFacebookManager facebook;

	@Before
	public void start() {
		facebook = bedrock.getM_facebookManager();
		// With no cached token, the restarted session starts in SessionState.CREATED.
		facebook.restartFacebookSession(kAppId);
	}

	/**
	 * Only the positive and negative buttons are searched. The test fails if neither has the text,
	 * and the looper runs after the click so the next dialog or callback is in place.
	 */
	static void press(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			Button button = dialog.getButton(which);
			if (button != null && text.equals(button.getText().toString())) {
				button.performClick();
				idle();
				return;
			}
		}
		fail("no button " + text);
	}

	/**
	 * Signing in takes two dialogs: "Log In" for read access, then "Allow" for publish access.
	 */
	void logIn() {
		facebook.authorizeFacebook();
		idle();
		press("Log In");
		press("Allow");
	}

	/**
	 * Needs an exact match of the whole message under that tag.
	 */
	boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void restartMakesANewActiveSessionThatLoadsACachedToken() {
		assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
		logIn();
		// The login cached its token, so a new session finds it and starts in
		// CREATED_TOKEN_LOADED.
		facebook.restartFacebookSession(kAppId);
		assertEquals(SessionState.CREATED_TOKEN_LOADED, Session.getActiveSession().getState());
	}

	@Test
	public void authorizeReadsThenAsksForPublishAndACachedPublishTokenGivesThePublishCallback() {
		facebook.authorizeFacebook();
		idle();
		press("Log In");
		assertTrue(engineGot("delegateFacebookLoginForReadCallback()"));
		// After read access alone the result is 0; it becomes 1 only once publish access is
		// allowed.
		assertEquals(0, facebook.getFacebookAuthorized());
		press("Allow");
		assertEquals(1, facebook.getFacebookAuthorized());
		// The first publish grant gives no publish callback. A restarted session whose cached
		// token already has publish access gets that callback from authorizeFacebook without
		// showing a dialog.
		assertFalse(engineGot("delegateFacebookLoginForPublishCallback()"));
		facebook.restartFacebookSession(kAppId);
		facebook.authorizeFacebook();
		idle();
		assertTrue(engineGot("delegateFacebookLoginForPublishCallback()"));
	}

	@Test
	public void cancelAtSignInFailsAndTheNextAuthorizeRebuildsTheSession() {
		Session first = Session.getActiveSession();
		facebook.authorizeFacebook();
		idle();
		// Cancelling at sign-in gives the failed callback. The next authorize replaces the failed
		// session with a new CREATED one, and only the call after that starts opening it.
		press("Cancel");
		assertTrue(engineGot("delegateFacebookLoginFailedCallback()"));
		facebook.authorizeFacebook();
		assertNotSame(first, Session.getActiveSession());
		assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
		facebook.authorizeFacebook();
		assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
	}

	@Test
	public void statusFollowsTheSession() {
		assertFalse(facebook.isFacebookSessionOpen());
		facebook.authorizeFacebook();
		idle();
		press("Log In");
		assertTrue(facebook.isFacebookSessionOpen());
		assertEquals(0, facebook.getFacebookAuthorized());
		press("Allow");
		assertEquals(1, facebook.getFacebookAuthorized());
		facebook.closeFacebookSession();
		assertFalse(facebook.isFacebookSessionOpen());
		assertEquals(0, facebook.getFacebookAuthorized());
	}

	@Test
	public void closeKeepsTheTokenAndCloseAndClearErasesIt() {
		logIn();
		// Closing drops the active session but keeps the cached token, while
		// closeFacebookSessionAndClearToken erases it, so the next restart begins at CREATED.
		facebook.closeFacebookSession();
		assertNull(Session.getActiveSession());
		facebook.restartFacebookSession(kAppId);
		assertEquals(SessionState.CREATED_TOKEN_LOADED, Session.getActiveSession().getState());
		facebook.closeFacebookSessionAndClearToken();
		facebook.restartFacebookSession(kAppId);
		assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
	}

	@Test
	public void postToWallSendsTheNonEmptyFieldsOnlyWithPublishPermission() {
		// Before login there is no publish permission, so nothing reaches Request's log.
		facebook.facebookPostToWall("hi", "", "", "", "", "", "");
		idle();
		assertTrue(ShadowLog.getLogsForTag("FacebookGraphStub").isEmpty());
		logIn();
		// Only the non-empty fields are sent. Request logs the keys in sorted order, which puts
		// link before message.
		facebook.facebookPostToWall("hi", "", "http://example.com", "", "", "", "");
		idle();
		assertTrue(logged("FacebookGraphStub", "POST me/feed link=http://example.com&message=hi"));
		assertTrue(engineGot("delegateFacebookRequestLoadedCallback()"));
		// With every field empty, no parameters are sent, so Request answers with error 100 and
		// the engine gets that code.
		facebook.facebookPostToWall("", "", "", "", "", "", "");
		idle();
		assertTrue(engineGot("delegateFacebookRequestFailedCallback(100)"));
	}

	@Test
	public void actionPostsToTheNamespaceAndTypeAndACountMismatchPostsNothing() {
		logIn();
		// The count says 2 but only one parameter is added, so the commit posts nothing.
		facebook.facebookBeginAction("game:play", "level", "http://example.com/level", 2);
		facebook.facebookAddParameter("a", "1");
		facebook.facebookCommitAction();
		idle();
		assertTrue(ShadowLog.getLogsForTag("FacebookGraphStub").isEmpty());
		// With a count of 0, the action posts the object URL alone under the type's name.
		facebook.facebookBeginAction("game:play", "level", "http://example.com/level", 0);
		facebook.facebookCommitAction();
		idle();
		assertTrue(logged("FacebookGraphStub", "POST me/game:play level=http://example.com/level"));
		facebook.facebookBeginAction("game:play", "level", "http://example.com/level", 1);
		facebook.facebookAddParameter("a", "1");
		facebook.facebookCommitAction();
		idle();
		assertTrue(logged("FacebookGraphStub", "POST me/game:play level=http://example.com/level?a=1"));
	}

	@Test
	public void requestsDialogLogsSendAndCancel() {
		logIn();
		// The requests dialog shows the given message. Send and Cancel each log their outcome
		// under "BedrockInterface".
		facebook.facebookDialog("Invite", "Come play");
		idle();
		assertEquals("Come play", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		press("Send");
		assertTrue(logged("BedrockInterface", "facebookDialog, request sent"));
		facebook.facebookDialog("Invite", "Come play");
		idle();
		press("Cancel");
		assertTrue(logged("BedrockInterface", "facebookDialog, canceled exception"));
	}

	@Test
	public void disabledDialogEnablesThroughTheEngineAndWaitsForAnOpenDialog() {
		facebook.facebookDisabledDialog();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(bedrock.getLocalizedString("loc_FacebookDisabledErrorMessage"), shadowOf(dialog).getMessage().toString());
		assertEquals(bedrock.getLocalizedString("loc_FacebookDisabledErrorTitle"), shadowOf(dialog).getTitle().toString());
		// Cancel closes the dialog without telling the engine; only the enable button sends
		// delegateFacebookEnable.
		press(bedrock.getLocalizedString("loc_FacebookDisabledErrorCancelButton"));
		assertFalse(engineGot("delegateFacebookEnable()"));
		facebook.facebookDisabledDialog();
		idle();
		press(bedrock.getLocalizedString("loc_FacebookDisabledErrorEnableButton"));
		assertTrue(engineGot("delegateFacebookEnable()"));

		// The connection-lost dialog, with an empty Log Out text so it shows only OK, fills the
		// slot that the disabled dialog shares, so the disabled dialog doesn't show while it is
		// open.
		bedrock.displayConnectionLostDialog("Error", "Lost", "OK", "");
		idle();
		AlertDialog connectionLost = bedrock.getM_connectionLostDialog();
		facebook.facebookDisabledDialog();
		idle();
		assertSame(connectionLost, ShadowDialog.getLatestDialog());
	}
}
