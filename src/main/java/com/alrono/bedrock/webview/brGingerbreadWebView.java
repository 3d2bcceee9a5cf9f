/*
 * The web view that brBrowser uses below API 11 (Honeycomb).
 */
package com.alrono.bedrock.webview;

import android.content.Context;
import android.webkit.WebView;

public class brGingerbreadWebView extends WebView {
	public brGingerbreadWebView(Context context) {
		super(context);
	}
}
