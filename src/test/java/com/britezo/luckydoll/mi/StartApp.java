package com.britezo.luckydoll.mi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test (surefire's default names leave it out of the test run): Robolectric is the
 * Android host. It launches the manifest's launcher activity as Android would, then does the Unity
 * side's part, calling each Unity2Platform_* method once, and prints what comes back: GetChannel's
 * value, the intents started and, with -Drobolectric.logging=stdout, the log lines, among them the
 * stand-in UnityPlayer's messages. MainActivity is never destroyed: its onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity activity = (MainActivity) Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		System.out.println(app + " shows " + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		System.out.println("Unity2Platform_GetChannel: " + activity.Unity2Platform_GetChannel());
		activity.Unity2Platform_Login("wx");
		printStarted(activity, "Unity2Platform_Login wx");
		activity.Unity2Platform_Pay("mi", "{\"orderId\":\"A1\",\"price\":6}");
		File image = new File(activity.getFilesDir(), "share.png");
		new FileOutputStream(image).close();
		activity.Unity2Platform_Share("WXImage", "{\"scene\":1,\"imgPath\":\"" + image + "\"}");
		printStarted(activity, "Unity2Platform_Share WXImage");
		activity.Unity2Platform_Share("WXWebpage", "{\"scene\":0,\"webpageUrl\":\"https://example.com/invite\","
				+ "\"title\":\"LuckyDoll\",\"description\":\"Come and play\"}");
		printStarted(activity, "Unity2Platform_Share WXWebpage");
		activity.Unity2Platform_Alert("Quit?", "Leave the game?", "Yes", "No", "quit");
		activity.Unity2Platform_Alert("Note", "Saved", "OK", "saved");
		System.out.println("Unity2Platform_Alert: dialog showing " + ShadowDialog.getLatestDialog().isShowing());
		activity.Unity2Platform_ChangeAccountLogin();
		activity.Unity2Platform_Login("mi");
		System.out.println("Unity2Platform_Login mi: activity finishing " + activity.isFinishing());
	}

	private static void printStarted(Activity activity, String call) {
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		System.out.println(call + ": started " + (started == null ? "nothing" : started + " " + started.getExtras()));
	}
}
