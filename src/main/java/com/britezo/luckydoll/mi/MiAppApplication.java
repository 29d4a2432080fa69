/*
 * Initializes the Xiaomi game center SDK once at application start with the app id and key.
 */
package com.britezo.luckydoll.mi;

import android.app.Application;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

public class MiAppApplication extends Application {
    /**
     * Static, so other code can read the same app info after onCreate has run.
     */
    public static MiAppInfo appInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        appInfo = new MiAppInfo();

        appInfo.setAppId("YOUR_MI_APP_ID");
        appInfo.setAppKey("YOUR_MI_APP_KEY");
        MiCommplatform.Init(this, appInfo);
    }
}
