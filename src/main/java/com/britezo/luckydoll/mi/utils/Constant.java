/*
 * Holds the WeChat app id as one shared compile-time constant.
 */
package com.britezo.luckydoll.mi.utils;

public class Constant {
	public static final String WECHAT_APPID = "YOUR_WECHAT_APPID";
}
