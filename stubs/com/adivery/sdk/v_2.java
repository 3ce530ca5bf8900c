// Stand-in for the ad SDK's obfuscated class v_2: the SDK, configured with an application and app id.
package com.adivery.sdk;

import android.app.Application;

public final class v_2 {
    public Application application;
    public String appId;

    public static void a(Application application, String appId, v_2 sdk) {
        sdk.application = application;
        sdk.appId = appId;
    }
}
