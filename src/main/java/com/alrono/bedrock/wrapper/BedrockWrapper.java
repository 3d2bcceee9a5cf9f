/*
 * The Java side of the native engine. The engine's library, which the app's Activity loads,
 * implements these methods.
 */
package com.alrono.bedrock.wrapper;

public class BedrockWrapper {

	/**
	 * The engine's version, appended to the browser's user agent.
	 */
	public static native String brGetBedrockVersionString();

	/**
	 * Hands a key event from the browser to the engine; true means the engine consumed it.
	 */
	public native boolean onKeyEvent(int keyCode, int action);

	public native boolean GetLoggedOnAnonymously();

	/**
	 * Logs the user out of the engine, as the connection-lost dialog's Log Out button asks.
	 */
	public native void LogOut();
}
