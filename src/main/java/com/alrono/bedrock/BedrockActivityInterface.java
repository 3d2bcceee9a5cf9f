/*
 * Implemented by the app's Activity, which holds the browser's frame while it is open.
 */
package com.alrono.bedrock;

import android.view.View;
import android.view.ViewGroup;

public interface BedrockActivityInterface {
	public void onBrowserOpen(View browserView, ViewGroup.LayoutParams layoutParams);

	public void onBrowserClose(View browserView);
}
