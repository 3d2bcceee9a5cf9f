/*
 * Drives the in-app browser the way the engine would, on the Activity that EngineActivityTest
 * starts before each test. Each test calls brBrowser or its brWebViewClient, runs idle() so the
 * work posted to the main thread happens, then checks the views that the tests find by id (1 for
 * the web view, 2 for the close button, 3 for the title), the window flags, the cookie store, the
 * dialogs shown and the engine's captured lines. Key events reach the engine through the listener
 * set on the web view, and the engine's answer decides whether they are consumed.
 */
package com.bradaza.skylanders.battlegrounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alrono.bedrock.ui.brBrowser;
import com.alrono.bedrock.webview.brWebViewClient;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends EngineActivityTest {
	/**
	 * The cookie domain these tests use, ".callofduty.com", is a suffix of this page's host, so
	 * cookies set for that domain show up in getCookie(kPage).
	 */
	static final String kPage = "https://profile.callofduty.com/welcome";
	brBrowser browser;
	brWebViewClient client;

	@Before
	public void start() {
		// JUnit runs the superclass's @Before first, so bedrock already belongs to this test's
		// fresh Activity.
		browser = bedrock.getM_browser();
		client = browser.m_webViewClient;
	}

	/**
	 * The browser's page change only posts UI work, so without idle() no frame or web view would
	 * exist yet and findViewById(1) would find nothing.
	 */
	WebView open(String url) {
		browser.webvcChangePage(url);
		idle();
		return (WebView) activity.findViewById(1);
	}

	/**
	 * The web view sits two levels inside the browser's FrameLayout, whose padding is what centres
	 * a configured size.
	 */
	FrameLayout frame(WebView webView) {
		return (FrameLayout) webView.getParent().getParent();
	}

	/**
	 * Throws if no dialog was shown or if the latest one isn't an AlertDialog.
	 */
	String latestDialogMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void changePageBuildsFrameSetsCookiesAndLoadsReusingTheWebView() {
		// The cookie is queued before the browser opens, so the check below shows that opening a
		// page applies queued cookies.
		client.refreshCookie("GameName", "skylanders", ".callofduty.com", "Session", true, false, false);
		WebView webView = open(kPage);
		assertTrue(browser.m_webViewActive);
		assertSame(activity.findViewById(android.R.id.content), frame(webView).getParent());
		assertEquals(kPage, shadowOf(webView).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(kPage).contains("GameName=skylanders"));
		// A page change while the browser is open loads into the same web view instead of building
		// a new one.
		assertSame(webView, open(kPage + "/next"));
		assertEquals(kPage + "/next", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void configuredSizeIsScaledAndCentredAndClosingResetsIt() {
		// The size is in points and is scaled by dpi/163, then truncated. For example, at 160 dpi
		// a width of 100 gives (int)(100 × 0.9816) = 98 px, and on a display 480 px wide the left
		// padding is (480 − 98) / 2 = 191.
		browser.configureBrowserDimensions(100, 200, 0, 0, 1);
		FrameLayout frame = frame(open(kPage));
		int dpi = activity.getResources().getDisplayMetrics().densityDpi;
		int displayWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int displayHeight = activity.getResources().getDisplayMetrics().heightPixels;
		assertEquals((displayWidth - (int) (100 * (dpi / 163.0f))) / 2, frame.getPaddingLeft());
		assertEquals((displayHeight - (int) (200 * (dpi / 163.0f))) / 2, frame.getPaddingTop());
		browser.webvcCloseBrowser();
		idle();
		// After a close, a reopened frame has no padding, so the configured size doesn't carry
		// past the close.
		assertEquals(0, frame(open(kPage)).getPaddingLeft());
	}

	@Test
	public void titleIsUrlDecoded() {
		// The title is set before the page opens and is shown URL-decoded, so "%20" becomes a
		// space.
		browser.webvcSetPageTitle("My%20Page");
		open(kPage);
		assertEquals("My Page", ((TextView) activity.findViewById(3)).getText().toString());
		// "100%" is not valid percent-encoding, so it is shown as given. A title set while the
		// browser is open is updated once idle() runs.
		browser.webvcSetPageTitle("100%");
		idle();
		assertEquals("100%", ((TextView) activity.findViewById(3)).getText().toString());
	}

	@Test
	public void closeByCallAndByButtonTakesTheFrameBackAndRestoresFullscreen() {
		// Opening the browser clears FLAG_FULLSCREEN. Closing it sets that flag again and leaves
		// FLAG_FORCE_NOT_FULLSCREEN clear.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		FrameLayout frame = frame(open(kPage));
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.findViewById(2).performClick();
		idle();
		assertNull(frame.getParent());
		assertFalse(browser.m_webViewActive);
		int flags = activity.getWindow().getAttributes().flags;
		assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// This half closes by call instead of by the button. The second close, made while nothing
		// is open, changes nothing and leaves the browser inactive.
		frame = frame(open(kPage));
		browser.webvcCloseBrowser();
		idle();
		assertNull(frame.getParent());
		browser.webvcCloseBrowser();
		idle();
		assertFalse(browser.m_webViewActive);
	}

	@Test
	public void javascriptRunsInTheOpenWebView() {
		WebView webView = open(kPage);
		// The script is loaded into the web view as a javascript: URL on the UI thread, so it
		// shows as the last loaded URL only after idle().
		assertEquals("foo", browser.webvcEvaluateJavascript("document.title='x';"));
		idle();
		assertEquals("javascript:document.title='x';", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void userAgentCarriesTheEngineVersionAndAppliesToTheOpenWebView() {
		// The suffix is the engine's version, read through
		// BedrockWrapper.brGetBedrockVersionString when BedrockInterface builds the user agent.
		assertTrue(browser.getUserAgent().endsWith(" Bedrock/1.0.0-stub"));
		WebView webView = open(kPage);
		assertEquals(browser.getUserAgent(), webView.getSettings().getUserAgentString());
		// setUserAgent changes the open web view's settings at once, without idle().
		browser.setUserAgent("Custom");
		assertEquals("Custom", webView.getSettings().getUserAgentString());
	}

	@Test
	public void whitelistFromJsonReplacesTheListAndInvalidJsonKeepsIt() {
		WebView webView = open(kPage);
		// The keys are hosts and the arrays hold path words. The checks below show that both match
		// regardless of case: "Example.com" admits example.com, and "Play" admits /play/1. The
		// second call's invalid JSON leaves this list in place.
		browser.setURLWhitehostList("{\"Example.com\": [], \"games.org\": [\"Play\"]}");
		browser.setURLWhitehostList("not json");
		client.shouldOverrideUrlLoading(webView, "https://example.com/any");
		assertEquals("https://example.com/any", client.getCurrentUrl());
		client.shouldOverrideUrlLoading(webView, "https://games.org/play/1");
		assertEquals("https://games.org/play/1", client.getCurrentUrl());
		// kPage's host is not in the replaced list, so the page isn't loaded inside and the
		// current URL stays as it was.
		client.shouldOverrideUrlLoading(webView, kPage);
		assertEquals("https://games.org/play/1", client.getCurrentUrl());
	}

	@Test
	public void navigationPolicyLoadsWhitelistedPagesInsideAndSendsOthersOut() {
		WebView webView = open(kPage);
		Application app = RuntimeEnvironment.getApplication();
		// Returning true means the client handled the URL itself, here by loading the whitelisted
		// page into the same web view.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://account.live.com/Email/confirm"));
		assertEquals("https://account.live.com/Email/confirm", shadowOf(webView).getLastLoadedUrl());

		// The app's own scheme starts an Activity of this package instead of loading the URL.
		client.shouldOverrideUrlLoading(webView, "skylandersbattlegrounds://");
		assertEquals(activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		client.shouldOverrideUrlLoading(webView, "https://elsewhere.com/page");
		Intent external = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("https://elsewhere.com/page", external.getDataString());
		// A host that only contains a listed name in one of its labels, without ending in the
		// listed domain, still goes out to an ACTION_VIEW Activity.
		client.shouldOverrideUrlLoading(webView, "https://demonware.elsewhere.com/page");
		assertEquals("https://demonware.elsewhere.com/page", shadowOf(activity).getNextStartedActivity().getDataString());
		// A subdomain of a listed domain loads inside the web view.
		client.shouldOverrideUrlLoading(webView, "https://prod.demonware.net/page");
		assertEquals("https://prod.demonware.net/page", shadowOf(webView).getLastLoadedUrl());
		// A mailto: URL becomes ACTION_SENDTO, with the address in an array and the subject and
		// body as extras.
		client.shouldOverrideUrlLoading(webView, "mailto:someone@example.com?subject=Hi&body=Text");
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertArrayEquals(new String[] { "someone@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// With checkActivities(true), Robolectric throws when no Activity resolves an intent. The
		// sms: and tel: attempts therefore fail, and the client shows localized error dialogs
		// titled "Error".
		shadowOf(app).checkActivities(true);
		client.shouldOverrideUrlLoading(webView, "sms:5551234?body=hi");
		idle();
		assertEquals(bedrock.getLocalizedString("loc_ErrorUnableToSMS"), latestDialogMessage());
		client.shouldOverrideUrlLoading(webView, "tel:5551234");
		idle();
		assertEquals(bedrock.getLocalizedString("loc_ErrorUnableToCall"), latestDialogMessage());
		assertEquals("Error", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void progressBarShowsWhileTheCurrentPageLoads() {
		WebView webView = open(kPage);
		client.onLoadResource(webView, kPage);
		// The bar shows while a resource of the current page loads. When that page finishes it
		// becomes INVISIBLE rather than GONE, so it keeps its space.
		assertEquals(View.VISIBLE, bedrock.getM_pageLoadProgressBar().getVisibility());
		client.onPageFinished(webView, kPage);
		assertEquals(View.INVISIBLE, bedrock.getM_pageLoadProgressBar().getVisibility());
	}

	@Test
	public void loadErrorShowsOneConnectionLostDialogWhoseLogOutReachesTheEngine() {
		WebView webView = open(kPage);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP. An error hides the web view and shows the
		// connection-lost dialog with the localized message.
		client.onReceivedError(webView, -2, "host lookup", kPage);
		idle();
		AlertDialog dialog = bedrock.getM_connectionLostDialog();
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertEquals(bedrock.getLocalizedString("loc_ErrorUnableToConnectMessage"), latestDialogMessage());
		// The first dialog still fills BedrockInterface's shared slot, so the second error shows
		// no new dialog.
		client.onReceivedError(webView, -2, "host lookup", kPage);
		idle();
		assertSame(dialog, ShadowDialog.getLatestDialog());
		// The negative button exists only because the Log Out text given for the dialog is not
		// empty.
		assertEquals("Log Out", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The click empties the slot before calling BedrockWrapper.LogOut, which the engine
		// reports as a line in engineOutput.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(bedrock.getM_connectionLostDialog());
		assertTrue(engineOutput.toString().contains("engine: LogOut()"));
	}

	@Test
	public void cookiesAreExchangedWithTheWebView() {
		CookieManager cookieManager = CookieManager.getInstance();
		client.refreshCookie("GameName", "first", ".callofduty.com", "Session", true, false, false);
		// A second refresh with the same name and domain replaces the entry instead of adding one,
		// keeping the later value.
		client.refreshCookie("GameName", "second", ".callofduty.com", "Session", true, false, false);
		assertEquals(1, client.getCookieList().size());
		WebView webView = open(kPage);
		// When a page finishes, the client's list is written into the web view's cookie store.
		client.onPageFinished(webView, kPage);
		assertTrue(cookieManager.getCookie(kPage).contains("GameName=second"));

		// The page changes GameName itself, and LogOnUser is then marked deleted for the current
		// URL.
		cookieManager.setCookie(kPage, "GameName=fromPage");
		cookieManager.setCookie(kPage, "LogOnUser=deleted");
		client.setDeletedCookieForCurrentURL("LogOnUser");
		// The update reads the page's cookies back into the client's list: GameName takes the
		// page's value, and the deleted LogOnUser is not added.
		browser.webvcUpdate();
		idle();
		assertEquals("fromPage", client.getCookieList().get(0).getValue());
		assertEquals(1, client.getCookieList().size());

		// Clearing the domain from the client's list leaves the web view's store holding only the
		// page's GameName.
		client.clearCookiesForDomain(".callofduty.com");
		assertEquals("GameName=fromPage", cookieManager.getCookie(kPage));
	}

	@Test
	public void keyEventsGoToTheEngineWhichDecidesWhetherTheyAreConsumed() {
		WebView webView = open(kPage);
		// Robolectric's WebView hands key events to no listener, so the test plays its part.
		View.OnKeyListener keyListener = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
		// KEYCODE_BACK is 4, KEYCODE_A is 29 and ACTION_DOWN is 0, matching the engine lines
		// below. The listener returns the engine's answer, true for Back and false for A.
		assertTrue(keyListener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(keyListener.onKey(webView, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(engineOutput.toString().contains("engine: onKeyEvent(4, 0) -> true"));
		assertTrue(engineOutput.toString().contains("engine: onKeyEvent(29, 0) -> false"));
	}
}
