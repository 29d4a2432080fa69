/*
 * Robolectric tests drive MainActivity the way the Unity side would, by calling its
 * Unity2Platform_* methods, and check three kinds of reply: lines that UnityPlayer logs under its
 * tag, intents the activity starts, and dialogs it shows. MiCommplatform is one shared instance,
 * and each setNextLogin or setNextPayCode answers only the next call before it falls back to a
 * failing default. So the order of calls inside a test decides every result. WeChat requests only
 * appear after installWeChat has registered a matching package.
 */
package com.britezo.luckydoll.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * setup() takes the activity through create, start and resume. The controller is returned so
	 * that a test can deliver later intents through newIntent.
	 */
	private static ActivityController<MainActivity> launch(Intent intent) {
		// Never destroyed: MainActivity.onDestroy ends the process.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/**
	 * Plain main-action launch for tests that need no deep link.
	 */
	private static MainActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN)).get();
	}

	/** What the stand-in UnityPlayer logged, each as "RecvManager.method(message)". */
	private static List<ShadowLog.LogItem> sentToUnity() {
		// Returns only the entries under UnityPlayer's tag, in the order they were logged.
		return ShadowLog.getLogsForTag(UnityPlayer.TAG);
	}

	private static String lastSentToUnity() {
		// With nothing logged the index is -1 and get throws, so callers first make sure some
		// message was sent.
		return sentToUnity().get(sentToUnity().size() - 1).msg;
	}

	/** A WeChat that the SDK accepts: the package com.tencent.mm with the certificate it carries. */
	private static void installWeChat() throws Exception {
		// Reads the signature string the SDK compares against from its private static field, so
		// that the package below matches it.
		Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		field.setAccessible(true);
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.signatures = new Signature[] {new Signature((String) field.get(null))};
		// Registers the package with Robolectric's package manager, where the SDK's lookup will
		// find it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
	}

	@Test
	public void startShowsTheUnityPlayer() {
		MainActivity activity = launch();
		assertTrue(RuntimeEnvironment.getApplication() instanceof MiAppApplication);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
	}

	@Test
	public void inviteLinkLogsTheInviter() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("luckydoll://invite?inviter=Alice"));
		assertEquals(MainActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		ActivityController<MainActivity> controller = launch(link);
		// The inviter query value is expected as the first line under the "Unity" tag.
		assertEquals("Alice", ShadowLog.getLogsForTag("Unity").get(0).msg);

		// Clearing keeps the next assertion from seeing the earlier launch's line.
		ShadowLog.clear();
		// Covers the already-running path, where the link arrives through onNewIntent rather than
		// onCreate.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("luckydoll://invite?inviter=Bob")));
		assertEquals("Bob", ShadowLog.getLogsForTag("Unity").get(0).msg);

		ShadowLog.clear();
		Intent noInviter = new Intent(Intent.ACTION_VIEW, Uri.parse("luckydoll://invite"));
		controller.newIntent(noInviter);
		launch(noInviter);
		// Without an inviter parameter, neither a new intent nor a fresh launch logs anything.
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
	}

	@Test
	public void weChatLoginAsksForTheUserInfo() throws Exception {
		installWeChat();
		MainActivity activity = launch();
		// An unknown type such as "qq" neither starts an activity nor finishes.
		activity.Unity2Platform_Login("qq");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		activity.Unity2Platform_Login("wx");
		Intent toWeChat = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
		// Decodes the request back from the extras the SDK placed on the intent to WeChat.
		SendAuth.Req req = new SendAuth.Req(toWeChat.getExtras());
		assertEquals("snsapi_userinfo", req.scope);
		assertFalse(req.state.isEmpty());
	}

	@Test
	public void miLoginSendsTheAccountOrFinishes() throws Exception {
		MainActivity activity = launch();
		// Queues one successful answer, uid "42" and session "s1". The next login after it gets
		// -102 again.
		MiCommplatform.getInstance().setNextLogin(0, new MiAccountInfo("42", "s1"));
		activity.Unity2Platform_Login("mi");
		String sent = lastSentToUnity();
		assertTrue(sent.startsWith("RecvManager.Platform2Unity_OnGetAccountInfo("));
		// Cuts the JSON from between the first '(' and the closing ')'; "X.M({...})" yields
		// "{...}".
		JSONObject account = new JSONObject(sent.substring(sent.indexOf('(') + 1, sent.length() - 1));
		assertEquals("s1", account.getString("session"));
		assertEquals("42", account.getString("uid"));
		assertEquals("42", account.getString("openid"));
		// Accounts from the "mi" login are expected to carry loginType 2, with uid repeated as
		// openid.
		assertEquals(2, account.getInt("loginType"));
		assertFalse(activity.isFinishing());

		// A -18006 answer must not finish the activity.
		MiCommplatform.getInstance().setNextLogin(-18006, null);
		activity.Unity2Platform_ChangeAccountLogin();
		assertFalse(activity.isFinishing());

		// Nothing is queued this time, so the default -102 comes back, and the activity is
		// expected to finish.
		activity.Unity2Platform_ChangeAccountLogin();
		assertTrue(activity.isFinishing());
		// Only the first, successful login sent anything to Unity.
		assertEquals(1, sentToUnity().size());
	}

	@Test
	public void payReportsTheCodeOrSuccess() {
		MainActivity activity = launch();
		activity.Unity2Platform_Pay("mi", "{\"orderId\":\"A1\"}");
		// An order without a price reaches Unity with nothing.
		assertTrue(sentToUnity().isEmpty());

		activity.Unity2Platform_Pay("mi", "{\"orderId\":\"A1\",\"price\":6}");
		// The default pay answer -18004 is forwarded as the error code.
		assertEquals("RecvManager.Platform2Unity_OnGetErrorCode(-18004)", lastSentToUnity());

		MiCommplatform.getInstance().setNextPayCode(0);
		// Code 0 is queued for this one payment only.
		activity.Unity2Platform_Pay("mi", "{\"orderId\":\"A2\",\"price\":6}");
		assertEquals("RecvManager.Platform2Unity_OnPaySuccess()", lastSentToUnity());
	}

	@Test
	public void shareImageOffersTheFileToWeChatTimeline() throws Exception {
		MainActivity activity = launch();
		File image = new File(activity.getFilesDir(), "shot.png");
		// An empty file under the app's files dir is enough, since only its path matters.
		new FileOutputStream(image).close();
		activity.Unity2Platform_Share("QQImage", "{\"scene\":1,\"imgPath\":\"" + image + "\"}");
		activity.Unity2Platform_Share("WXImage", "{\"scene\":1,\"imgPath\":\"/outside/shot.png\"}");
		// The "QQImage" type and a path outside the files dir both start nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.Unity2Platform_Share("WXImage", "{\"scene\":1,\"imgPath\":\"" + image + "\"}");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", send.getComponent().getClassName());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		// The image goes out as a content URI under the package name plus ".mi_fileprovider", not
		// as a file path.
		assertEquals("com.britezo.luckydoll.mi.mi_fileprovider", uri.getAuthority());
	}

	@Test
	public void shareLinkSendsTheWebpageToWeChat() throws Exception {
		installWeChat();
		MainActivity activity = launch();
		activity.Unity2Platform_Share("WXWebpage", "{\"scene\":1,\"webpageUrl\":\"https://example.com/i\","
				+ "\"title\":\"Play\",\"description\":\"Join me\"}");
		SendMessageToWX.Req req = new SendMessageToWX.Req(shadowOf(activity).getNextStartedActivity().getExtras());
		assertEquals(1, req.scene);
		assertEquals("Play", req.message.title);
		assertEquals("Join me", req.message.description);
		assertEquals("https://example.com/i", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		// The integer division lets a thumbnail of up to 31743 bytes pass, because 31743 / 1024 =
		// 30.
		assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length / 1024 <= 30);
	}

	@Test
	public void alertsReportTheButtonAndCannotBeCancelled() {
		MainActivity activity = launch();
		// Five arguments give two buttons and four give one; either way the id comes back with the
		// result.
		activity.Unity2Platform_Alert("Quit?", "Leave the game", "Yes", "No", "a1");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs whatever the click posted to the main thread before the log is read.
		ShadowLooper.idleMainLooper();
		// which is the DialogInterface constant sent as a string: -2 is BUTTON_NEGATIVE and -1 is
		// BUTTON_POSITIVE.
		assertEquals("RecvManager.Platform2Unity_OnAlertResult({\"alertId\":\"a1\",\"which\":\"-2\"})", lastSentToUnity());

		activity.Unity2Platform_Alert("Note", "Saved", "OK", "a2");
		dialog = ShadowDialog.getLatestDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("RecvManager.Platform2Unity_OnAlertResult({\"alertId\":\"a2\",\"which\":\"-1\"})", lastSentToUnity());
	}

	@Test
	public void channelIsTheManifestValue() {
		assertEquals("mi", launch().Unity2Platform_GetChannel());
	}

	@Test
	public void openedNotificationBringsTheGameUp() {
		MainActivity activity = launch();
		// The broadcast is delivered once the looper idles, and the flags expected are the ones
		// MyReceiver sets.
		activity.sendBroadcast(new Intent("JPushInterface.ACTION_NOTIFICATION_OPENED"));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
	}
}
