/*
 * The app's start: loads the engine's library, creates the BedrockInterface that the engine
 * drives, and holds the browser's frame while it is open.
 */
package com.bradaza.skylanders.battlegrounds;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.alrono.bedrock.BedrockActivityInterface;
import com.alrono.bedrock.BedrockInterface;

public class BattlegroundsActivity extends Activity implements BedrockActivityInterface {
	static {
		System.loadLibrary("bedrock");
	}

	private BedrockInterface m_bedrockInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_bedrockInterface = new BedrockInterface(this);
	}

	public BedrockInterface getM_bedrockInterface() {
		return m_bedrockInterface;
	}

	public void onBrowserOpen(View browserView, ViewGroup.LayoutParams layoutParams) {
		addContentView(browserView, layoutParams);
	}

	public void onBrowserClose(View browserView) {
		ViewGroup parent = (ViewGroup) browserView.getParent();
		if (parent != null) {
			parent.removeView(browserView);
		}
	}
}
