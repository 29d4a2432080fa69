// Stand-in for the Xiaomi game centre SDK, a sign-in and billing service that no registry serves.
// There is no account service and no payment here: a login fails (-102) and a payment answers
// unpaid (-18004, cancelled), unless a test sets the next answer.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
	private static final String TAG = "MiCommplatform";
	private static final MiCommplatform instance = new MiCommplatform();

	private int loginCode = -102;
	private MiAccountInfo loginAccount;
	private int payCode = -18004;

	public static void Init(Context context, MiAppInfo appInfo) {
		Log.i(TAG, "Init appId=" + appInfo.getAppId());
	}

	public static MiCommplatform getInstance() {
		return instance;
	}

	/** For tests only: the next login's answer, and its account for code 0. */
	public void setNextLogin(int code, MiAccountInfo account) {
		loginCode = code;
		loginAccount = account;
	}

	/** For tests only: the next payment's code, 0 for paid. */
	public void setNextPayCode(int code) {
		payCode = code;
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		int code = loginCode;
		MiAccountInfo account = loginAccount;
		setNextLogin(-102, null);
		Log.i(TAG, "miLogin -> " + code);
		listener.finishLoginProcess(code, account);
	}

	public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
		int code = payCode;
		payCode = -18004;
		Log.i(TAG, "miUniPay orderId=" + buyInfo.getCpOrderId() + " amount=" + buyInfo.getAmount() + " -> " + code);
		listener.finishPayProcess(code);
	}
}
