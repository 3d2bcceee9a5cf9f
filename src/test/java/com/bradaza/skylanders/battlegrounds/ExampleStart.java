/*
 * The start's example (mvn -B test -Pstart): launches the Activity under Robolectric and plays the
 * engine's part: opens a page with a title, closes it with the close button, creates a Facebook
 * session and logs in through the stand-in, printing what happens.
 */
package com.bradaza.skylanders.battlegrounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.alrono.bedrock.BedrockInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
	@Test
	public void run() {
		ShadowLog.stream = System.out;
		BattlegroundsActivity activity = Robolectric.buildActivity(BattlegroundsActivity.class).setup().get();
		BedrockInterface bedrock = activity.getM_bedrockInterface();
		System.out.println("example: Activity started, user agent: " + bedrock.getM_browser().getUserAgent());

		bedrock.getM_browser().webvcSetPageTitle("Welcome%20to%20Skylanders");
		bedrock.getM_browser().webvcChangePage("https://profile.callofduty.com/welcome");
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("example: browser open: " + bedrock.getM_browser().m_webViewActive);
		activity.findViewById(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("example: browser open after the close button: " + bedrock.getM_browser().m_webViewActive);

		bedrock.getM_facebookManager().restartFacebookSession("1234567890");
		bedrock.getM_facebookManager().authorizeFacebook();
		shadowOf(Looper.getMainLooper()).idle();
		click("Log In");
		click("Allow");
		System.out.println("example: Facebook authorized: " + bedrock.getM_facebookManager().getFacebookAuthorized());
	}

	private static void click(String button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("example: the stand-in's dialog shows; pressing " + button);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
