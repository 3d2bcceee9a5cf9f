/*
 * Base for the Activity tests. Before each test it points System.out at engineOutput, then builds
 * and starts BattlegroundsActivity through Robolectric and keeps its BedrockInterface. After each
 * test it puts System.out back.
 */
package com.bradaza.skylanders.battlegrounds;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrono.bedrock.BedrockInterface;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Starts the app's Activity as the program does and captures the engine stand-in's lines.
 */
public abstract class EngineActivityTest {
	BattlegroundsActivity activity;
	BedrockInterface bedrock;
	PrintStream originalOut = System.out;
	ByteArrayOutputStream engineOutput = new ByteArrayOutputStream();

	@Before
	public void startActivity() {
		// The stream is swapped before the Activity is built, so lines printed during start-up are
		// captured too. Autoflush keeps engineOutput current.
		System.setOut(new PrintStream(engineOutput, true));
		activity = Robolectric.buildActivity(BattlegroundsActivity.class).setup().get();
		bedrock = activity.getM_bedrockInterface();
	}

	@After
	public void restoreOut() {
		System.setOut(originalOut);
	}

	/**
	 * Runs the tasks posted to the main looper, where the browser and the dialogs do their work.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Matches lines that the engine prints with the "engine: " prefix.
	 */
	boolean engineGot(String line) {
		return engineOutput.toString().contains("engine: " + line);
	}
}
