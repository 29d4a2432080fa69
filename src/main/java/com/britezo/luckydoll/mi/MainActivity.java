/*
 * Connects a Unity game to WeChat, the Xiaomi game center SDK and JPush. Unity calls the public
 * Unity2Platform_* methods. Results go back through UnitySendMessage to the "RecvManager" object,
 * either directly or from the Xiaomi listener callbacks finishLoginProcess and finishPayProcess.
 * The WeChat api field is set in onCreate, so the WeChat login and share calls depend on onCreate
 * having run first.
 */
package com.britezo.luckydoll.mi;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import cn.jpush.android.api.JPushInterface;

import com.britezo.luckydoll.mi.utils.Constant;
import com.britezo.luckydoll.mi.utils.DensityUtil;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity implements
		OnLoginProcessListener, OnPayProcessListener {

	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that getIntent, here and in onStart, returns the new link
		// and not the one that launched the activity.
		setIntent(intent);
		Intent i_getvalue = getIntent();
		String action = i_getvalue.getAction();
		Signature[] signatures;
		 // Lookup failures are swallowed, including an empty signature array, so the link handling
		 // below still runs.
		 try {
	                signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;


	                byte[] signature = signatures[0].toByteArray();

	            } catch (final Exception e) {

	            }


		// For a VIEW link carrying a query such as ?inviter=abc, "abc" is logged under tag Unity;
		// a link without that parameter logs nothing.
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = i_getvalue.getData();
			if (uri != null) {
				String name = uri.getQueryParameter("inviter");
				if (name != null) android.util.Log.e("Unity", name);

			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Repeats the link check so a link that started the activity is handled too; it runs on
		// every start, so the same link is logged again after returning from the background.
		Intent i_getvalue = getIntent();
		String action = i_getvalue.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = i_getvalue.getData();
			if (uri != null) {
				String name = uri.getQueryParameter("inviter");
				if (name != null) android.util.Log.e("Unity", name);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 创建应用到开放平台
		api = WXAPIFactory.createWXAPI(this, Constant.WECHAT_APPID, true);
		// 注册到微信
		api.registerApp(Constant.WECHAT_APPID);

		// JPush is set up before the receiver is registered; the receiver only gets broadcasts
		// whose action equals this exact string.
		JPushInterface.init(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("JPushInterface.ACTION_NOTIFICATION_OPENED");
		MyReceiver myReceiver = new MyReceiver();
		registerReceiver(myReceiver, intentFilter);


	}

	/**
	 * "wx" sends a WeChat OAuth request and "mi" starts Xiaomi login, whose result arrives in
	 * finishLoginProcess; any other type does nothing, and a null type throws.
	 */
	public void Unity2Platform_Login(String type) {
		if (type.equals("wx")) {
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// Uses the current time in milliseconds so each request carries a different state
			// value.
			req.state = String.valueOf(System.currentTimeMillis());
			api.sendReq(req);
		}
		else {
			if(type.equals("mi")){
				MiCommplatform.getInstance().miLogin(this, this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process, so Unity and SDK state are never reused by a new instance of
		// this activity.
		System.exit(0);

	}

	/**
	 * payInfo must be JSON with a string "orderId" and an int "price", for example
	 * {"orderId":"A1","price":600} charges 600; bad JSON or a missing key is only logged, and no
	 * payment starts.
	 */
	public void Unity2Platform_Pay(String type, String payInfo) {
		if (type.equals("mi")) {
			try {
				JSONObject json = new JSONObject(payInfo);
				MiBuyInfo miBuyInfo = new MiBuyInfo();
				miBuyInfo.setCpOrderId(json.getString("orderId"));
				// Always sends the literal text cpUserInfo rather than a value taken from payInfo.
				miBuyInfo.setCpUserInfo("cpUserInfo");
				miBuyInfo.setAmount(json.getInt("price"));
				MiCommplatform.getInstance().miUniPay(this, miBuyInfo,this);


			} catch (Exception e) {
				//给开发者的提示
				android.util.Log.e("MainActivity","异常：" + e.getMessage());
			}
		}
	}

	/**
	 * WXImage needs scene and imgPath; WXWebpage needs scene, webpageUrl, title and description;
	 * an unknown type does nothing, while bad JSON or a missing key is only logged.
	 */
	public void Unity2Platform_Share(String type, String shareInfo) {

		if (type.equals("WXImage")) {
			try {
				JSONObject json = new JSONObject(shareInfo);
				if (json != null) {
					Unity2Platform_Share_Image(json.getInt("scene"), json.getString("imgPath"));
				}
			} catch (Exception e) {
				//给开发者的提示
				android.util.Log.e("MainActivity","异常：" + e.getMessage());
			}
		} else if (type.equals("WXWebpage")) {
			try {
				JSONObject json = new JSONObject(shareInfo);
				if (json != null) {
					Unity2Platform_Share_Link(json.getInt("scene"), json.getString("webpageUrl"), json.getString("title"), json.getString("description"));
				}
			} catch (Exception e) {
				//给开发者的提示
				android.util.Log.e("MainActivity","异常：" + e.getMessage());
			}
		}

	}



	public void Unity2Platform_Share_Image(final int scene, String imgPath) {
		// The file must lie under a path that the provider with authority package name plus
		// ".mi_fileprovider" exposes, or getUriForFile throws, which Unity2Platform_Share catches
		// and logs.
		Uri imageUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".mi_fileprovider", new File(imgPath));

		Intent shareIntent = new Intent();
		// The explicit component sends the image straight to the WeChat timeline screen; the
		// chooser below wraps this single target.
		ComponentName comp = new ComponentName("com.tencent.mm",
				"com.tencent.mm.ui.tools.ShareToTimeLineUI");
		shareIntent.setComponent(comp);
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		shareIntent.setType("image/*");//此处可发送多种文件
		startActivity(Intent.createChooser(shareIntent, "分享图片"));

	}

	public void Unity2Platform_Share_Link(final int scene, String webpageUrl, String title, String description) {


		WXWebpageObject webpageObject = new WXWebpageObject();
		webpageObject.webpageUrl = webpageUrl;
		WXMediaMessage msg = new WXMediaMessage(webpageObject);
		msg.title = title;
		msg.description = description;
		// The app icon becomes the thumbnail, scaled and compressed by getBitmapBytes.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
		msg.thumbData = getBitmapBytes(bmp);
		// getBitmapBytes has already recycled bmp; recycling an already recycled Bitmap does
		// nothing.
		bmp.recycle();


		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Gives a "Req" prefix followed by the current milliseconds.
		req.transaction = buildTransaction("Req");
		req.message = msg;
		// scene is passed to WeChat unchanged and picks the share destination.
		req.scene = scene;
		api.sendReq(req);
	}

	/**
	 * Both buttons report to Unity as JSON with the caller's alertId and the button code as a
	 * string, for example {"alertId":"buy","which":"-1"} for positive and "-2" for negative.
	 */
	public void Unity2Platform_Alert(String title, String message, String positiveButton, String negativeButton, final String alertId) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);

		alertDialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				try {
					JSONObject obj=new JSONObject();
					obj.put("alertId", alertId);
					obj.put("which", "" + which);
					UnityPlayer.UnitySendMessage("RecvManager", "Platform2Unity_OnAlertResult", obj.toString());
				} catch (Exception e) {
					//给开发者的提示
					android.util.Log.e("MainActivity","异常：" + e.getMessage());
				}
			}
		});
		alertDialog.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				try {
					JSONObject obj=new JSONObject();
					obj.put("alertId", alertId);
					obj.put("which", "" + which);
					UnityPlayer.UnitySendMessage("RecvManager", "Platform2Unity_OnAlertResult", obj.toString());
				} catch (Exception e) {
					//给开发者的提示
					android.util.Log.e("MainActivity","异常：" + e.getMessage());
				}
			}
		});
		// Not cancelable, so the dialog only closes through a button and Unity always gets a
		// result.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * One-button variant; its result always has which "-1".
	 */
	public void Unity2Platform_Alert(String title, String message, String positiveButton, final String alertId) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);

		alertDialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				try {
					JSONObject obj=new JSONObject();
					obj.put("alertId", alertId);
					obj.put("which", "" + which);
					UnityPlayer.UnitySendMessage("RecvManager", "Platform2Unity_OnAlertResult", obj.toString());
				} catch (Exception e) {
					//给开发者的提示
					android.util.Log.e("MainActivity","异常：" + e.getMessage());
				}
			}
		});
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	public void Unity2Platform_ChangeAccountLogin() {
		// Uses the same Xiaomi login as Unity2Platform_Login("mi"), so the result also goes to
		// finishLoginProcess.
		MiCommplatform.getInstance().miLogin(this, this);
	}

	/**
	 * Reads the "Channel" manifest meta-data; returns "" if the package lookup fails, and null if
	 * the key is absent.
	 */
	public String Unity2Platform_GetChannel() {
		String channelCode = "";
		try {
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			channelCode = appInfo.metaData.getString("Channel");
		} catch (PackageManager.NameNotFoundException e) {

		}
		return channelCode;
	}

	private boolean checkWeixinApp() {
		// True means WeChat is missing or older than the SDK's payment support level.
		return !(api.isWXAppInstalled() && api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT);
	}

	/**
	 * Blocking HTTP fetch; any failure, including a call on the main thread, is printed and gives
	 * null, as does data that cannot be decoded.
	 */
	private Bitmap loadBitmap(String url) {
		Bitmap bitmap = null;
		try {
			URL fileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) fileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();

			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 把原始的Bitmap缩放成80x80，然后压缩，最后生成byte数组用于在微信中打开
	 *
	 * @param sourceBitmap
	 * @return
	 */
	private byte[] getBitmapBytes(Bitmap sourceBitmap) {
		// 80 dp is converted to pixels by DensityUtil for both sides, so the thumbnail is square.
		Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, DensityUtil.dp2px(
				MainActivity.this, 80.0F), DensityUtil.dp2px(MainActivity.this, 80.0F),
				true);
		byte[] bytes = compressBitmap(bitmap, 30);

		// The source is recycled too, so callers must not use the bitmap they passed in.
		sourceBitmap.recycle();
		bitmap.recycle();

		return bytes;
	}

	/**
	 * Tries lossless PNG first, then while the size in whole KB is above maxSize, re-encodes as
	 * JPEG at quality 100, 90, 80 and so on; with integer division, a maxSize of 30 still accepts
	 * up to 31743 bytes.
	 */
	private byte[] compressBitmap(Bitmap image, int maxSize) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, baos);
		int options = 100;
		while (baos.toByteArray().length / 1024 > maxSize) { // 循环判断如果压缩后图片是否大于指定大小,大于继续压缩
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		return baos.toByteArray();
	}

	private String buildTransaction(final String type) {
		// A null type gives only the milliseconds.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	@Override
	public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
		// Code 0 sends session, uid, openid (the same uid) and loginType 2 to Unity; -18006
		// (operation in progress) is ignored; every other code finishes the activity, and
		// onDestroy then exits the process.
		switch (code) {
			case 0:
				// 登录成功
				JSONObject json = new JSONObject();
				try {
					json.put("session", accountInfo.getSessionId());
					json.put("uid", accountInfo.getUid());
					json.put("openid", accountInfo.getUid());
					json.put("loginType", 2);
					// 直接进入游戏
					UnityPlayer.UnitySendMessage("RecvManager", "Platform2Unity_OnGetAccountInfo", json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case -12:
				finish();
				break;
			case -18006:
				// 操作正在进行中


				break;
			case -102:
				finish();
				break;
			default:
				finish();
				// 登录失败
				break;
		}

	}

	@Override
	public void finishPayProcess(int code) {

		// Code 0 sends an empty success message; every other code, listed or not, sends the code
		// as a decimal string such as "-18004" to Platform2Unity_OnGetErrorCode.
		switch (code) {

			case 0:
				//支付成功
				UnityPlayer.UnitySendMessage("RecvManager", "Platform2Unity_OnPaySuccess", "");
				break;
			case -18004:
				UnityPlayer.UnitySendMessage("RecvManager", "Platform2Unity_OnGetErrorCode", code + "");
				break;
			case -18006:
				UnityPlayer.UnitySendMessage("RecvManager", "Platform2Unity_OnGetErrorCode", code + "");
				break;
			case -18003:
				UnityPlayer.UnitySendMessage("RecvManager", "Platform2Unity_OnGetErrorCode", code + "");
				break;
			default:
				UnityPlayer.UnitySendMessage("RecvManager", "Platform2Unity_OnGetErrorCode", code + "");


				break;
		}
	}
}
