/*
 * Routes calls arriving on the Flutter method channel "me.appeditor.libs/api" to native Android
 * work, choosing by the call's method name. The constructor builds the helper objects, registers
 * itself as the channel's handler and adds two plugins to the engine, so it needs a live engine
 * and activity. Calls named "common" go to FileOpener, which reads this handler's activity field.
 * Calls named "hamrahpay" are answered here: they either ask for the phone-state permission or
 * compute a device identifier. "payment", "media" and unknown names get notImplemented.
 */
package app.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import ir.hojra.app.MainActivity;

import permissions.PermissionHelper;
import handlers.UtilityHandler;
import handlers.HamrahPayHandler;
import media.MediaHandler;
import lifecycle.LifecyclePlugin;
import plugin.AppPlugin;

public final class AppApiChannelHandler implements MethodChannel.MethodCallHandler {
    public final MainActivity activity;
    public final LifecyclePlugin lifecyclePlugin;
    public final UtilityHandler commonHandler;
    public final HamrahPayHandler hamrahPayHandler;
    public final MediaHandler mediaHandler;
    public final MethodChannel channel;
    public final FileOpener fileOpener;
    /**
     * Each helper is created once per handler. FileOpener and HamrahPayHandler receive this
     * handler before the channel field is assigned.
     */
    public AppApiChannelHandler(MainActivity act, FlutterEngine engine) {
        activity =act;
        commonHandler=new UtilityHandler();
        hamrahPayHandler = new HamrahPayHandler(this);
        mediaHandler = new MediaHandler();
        fileOpener = new FileOpener(this);
        lifecyclePlugin = new LifecyclePlugin();
        AppPlugin appPlugin = new AppPlugin();
        channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "me.appeditor.libs/api");
        channel.setMethodCallHandler(this);
        engine.getPlugins().add(lifecyclePlugin);
        engine.getPlugins().add(appPlugin);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method){
            case "payment":
                result.notImplemented();
                break;
            case "common":
                fileOpener.onCall(call, result);
                break;
            case "hamrahpay":
                // Only the "requestPermission" and "getUniqueId" sub-methods do work; any other
                // value replies null at once.
                final String hamrahPayMethod = call.argument("method");
                if (!hamrahPayMethod.equals("requestPermission")) {
                    if (!hamrahPayMethod.equals("getUniqueId")) {
                        result.success(null);
                        break;
                    }
                    Context context = activity;
                    String uniqueId = null;
                    // ANDROID_ID is tried first. It is kept only when it differs from the fixed
                    // value below, so uniqueId stays null in that case.
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // This fixed value is not treated as a unique id
                    if (!androidId.equals("9774d56d682e549c")) {
                        uniqueId = androidId;
                    }
                    // Only above P (SDK_INT 29 or higher, since 29 > 28) does a kept ANDROID_ID
                    // end the call. On older releases, or when it was rejected, the phone-state
                    // path runs even if ANDROID_ID was set.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && uniqueId != null) {
                        result.success(uniqueId);
                        break;
                    }
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (PermissionHelper.checkPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        String deviceId = telephonyManager.getDeviceId();
                        // The fallback order is device id, then Wi-Fi MAC. If both are null, or the
                        // MAC is the fixed placeholder, the reply is the earlier ANDROID_ID or null.
                        if (deviceId == null) {
                            String macAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
                                    .getMacAddress();
                            if (macAddress != null && !macAddress.equals("02:00:00:00:00:00")) {
                                uniqueId = macAddress;
                            }
                        } else {
                            uniqueId = deviceId;
                        }
                        result.success(uniqueId);
                        break;
                    }
                    // Without READ_PHONE_STATE the reply is the literal sub-method name
                    // "requestPermission", which matches the branch below that asks for it.
                    result.success("requestPermission");
                    break;
                }
                // The permission is requested with code 12. "requested" is replied at once, before
                // the user answers, so it does not report whether access was granted.
                PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 12);
                result.success("requested");
                break;
            case "media":
                result.notImplemented();
                break;
            case "tapsell":
                break;
            default:
                result.notImplemented();
        }

    }
}
