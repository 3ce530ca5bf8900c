/*
 * Runs the app under Robolectric and sends method calls through the engine's binary messenger,
 * shaped as the Dart side sends them. Each test checks the reply and the platform effects left
 * behind: started intents, toasts, permission requests, wallpaper bytes and window flags. Every
 * test starts from a fresh MainActivity, whose engine setup attaches the channel handler. call
 * builds the argument map and returns the reply's value on success, or its kind otherwise. common
 * sends into the "common" group with the method name as an argument. Robolectric shadows set the
 * network, packages, permissions, telephony and Wi-Fi that the handler reads.
 */
package app.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import io.flutter.plugin.common.MethodCall;
import ir.hojra.app.MainActivity;
import ir.hojra.app.Reply;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import lifecycle.LifecyclePlugin;
import plugin.AppPlugin;
import shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
public final class AppApiChannelHandlerTest {
    /**
     * Permission grants, package installs and started activities are all set and read through this
     * application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void start() {
        // A new activity per test, so each test talks to a freshly configured engine and handler.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Sends one call on the channel as the Dart side does; keyValues alternate key and value. */
    private Object call(String method, Object... keyValues) {
        // Keys and values come in pairs: ("path", p, "mime", m) gives {path=p, mime=m}. An odd
        // count throws ArrayIndexOutOfBoundsException at keyValues[i + 1], and a non-String key
        // throws ClassCastException.
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        // The reply is read as soon as send returns, so only an answer given during send is seen.
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send("me.appeditor.libs/api", new MethodCall(method, arguments), reply);
        // Success yields the value, which may be null; any other reply yields its kind string,
        // such as "error". Since a failure never returns null, a null return always means success.
        return reply.kind.equals("success") ? reply.value : reply.kind;
    }

    private Object common(String name, Object... keyValues) {
        // The method name goes first under the "method" key: common("toast", "text", "Hi") sends
        // call "common" with {method=toast, text=Hi}.
        Object[] all = new Object[keyValues.length + 2];
        all[0] = "method";
        all[1] = name;
        System.arraycopy(keyValues, 0, all, 2, keyValues.length);
        return call("common", all);
    }

    private File file(String name) throws Exception {
        // Files go in the app cache directory, so provider URIs for them end in /cache/<name>. The
        // bytes {1, 2, 3} are what the wallpaper test compares.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    private Intent started() {
        // Takes the next started activity off the shadow's queue, or null when none was started;
        // each call consumes one.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startRegistersPluginsAndRoutesGroups() {
        // Both plugins must be registered by the activity's start. Unknown groups reply
        // notImplemented, and one group's call comes back as "no reply". An unknown method inside
        // a known group succeeds with null. The "hamrahpay" group without a method argument
        // replies with an error.
        assertTrue(activity.getFlutterEngine().getPlugins().has(LifecyclePlugin.class));
        assertTrue(activity.getFlutterEngine().getPlugins().has(AppPlugin.class));
        assertEquals("notImplemented", call("payment"));
        assertEquals("notImplemented", call("media"));
        assertEquals("notImplemented", call("other"));
        assertEquals("no reply", call("tapsell"));
        // Null here is a success carrying a null value, since any other outcome would return its
        // kind string.
        assertNull(common("noSuchMethod"));
        assertNull(call("hamrahpay", "method", "noSuchMethod"));
        assertEquals("error", call("hamrahpay"));
    }

    @Test
    public void isConnectedFollowsTheActiveNetwork() {
        // Robolectric provides an active network by default; clearing it makes the handler report
        // no connection.
        assertEquals(true, common("isConnected"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(false, common("isConnected"));
    }

    @Test
    public void toastShowsTextWithDuration() {
        // Duration 0 maps to Toast.LENGTH_SHORT and 1 to Toast.LENGTH_LONG, and the call replies
        // true.
        assertEquals(true, common("toast", "text", "Salam", "duration", 0));
        assertEquals("Salam", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        common("toast", "text", "Bye", "duration", 1);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void downloadsDirectoryAndInstalledPackages() {
        // The reply is the absolute path of the public Downloads directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                common("getDownloadsDirectory"));
        // The app's own package is installed under Robolectric, so it is found; an unknown package
        // is not.
        assertEquals(true, common("existPackage", "package", "ir.hojra.app"));
        assertEquals(false, common("existPackage", "package", "com.example.absent"));
    }

    @Test
    public void openFileAndOpenPdfStartAViewerOnTheProviderUri() throws Exception {
        File file = file("song.mp3");
        // openFile wraps the file in a provider content URI with the given MIME type and a read
        // grant, so the viewing app can open it.
        assertEquals(true, common("openFile", "path", file.getPath(), "mime", "audio/mpeg"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("ir.hojra.app.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/cache/song.mp3"));
        assertEquals("audio/mpeg", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // openPdf takes only a path and fixes the type to application/pdf.
        assertEquals(true, common("openPdf", "path", file("book.pdf").getPath()));
        assertEquals("application/pdf", started().getType());
        // With activity resolution checked, no app takes the intent.
        shadowOf(app).checkActivities(true);
        assertEquals(false, common("openPdf", "path", file.getPath()));
    }

    @Test
    public void shareTextAndShareFileStartAChooser() throws Exception {
        // shareText starts a chooser, and the ACTION_SEND intent sits inside it as EXTRA_INTENT.
        assertEquals(true, common("shareText", "text", "Hello"));
        Intent text = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("Hello", text.getStringExtra(Intent.EXTRA_TEXT));

        // shareFile attaches the file as EXTRA_STREAM through the same provider authority that
        // openFile uses.
        assertEquals(true, common("shareFile", "path", file("a.png").getPath(), "mime", "image/png"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ir.hojra.app.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/cache/a.png"));
    }

    @Test
    public void permissionAliasesAreRequestedAndChecked() {
        // Short aliases map to platform permissions, and a full permission name passes through
        // unchanged.
        String[][] aliases = {
                {"write", Manifest.permission.WRITE_EXTERNAL_STORAGE},
                {"read", Manifest.permission.READ_EXTERNAL_STORAGE},
                {"record_audio", Manifest.permission.RECORD_AUDIO},
                {"modify_audio", Manifest.permission.MODIFY_AUDIO_SETTINGS},
                {"camera", Manifest.permission.CAMERA},
                {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE},
        };
        for (String[] alias : aliases) {
            // Every request from the common group uses code 1 and asks for exactly the one mapped
            // permission.
            assertEquals(true, common("requestPermission", "name", alias[0]));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1, request.requestCode);
            assertArrayEquals(new String[]{alias[1]}, request.requestedPermissions);
            // Requesting does not grant: the check stays false until the shadow grants the
            // permission.
            assertEquals(false, common("hasPermission", "name", alias[0]));
            shadowOf(app).grantPermissions(alias[1]);
            assertEquals(true, common("hasPermission", "name", alias[0]));
        }
    }

    @Test
    public void runIntentMapsTheActionAndNeedsANamedPackageInstalled() {
        // An empty package leaves the intent's package unset, so any app may take it, and type
        // "view" becomes ACTION_VIEW.
        assertEquals(true, common("runIntent", "type", "view", "uri", "https://hojra.ir", "package", ""));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://hojra.ir", view.getDataString());
        assertNull(view.getPackage());

        // A named package must be installed before the intent starts. Once it is, "edit" goes out
        // as ACTION_EDIT aimed at that package.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        shadowOf(app.getPackageManager()).installPackage(browser);
        assertEquals(true, common("runIntent", "type", "edit", "uri", "content://notes/1", "package", "com.example.browser"));
        Intent edit = started();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("com.example.browser", edit.getPackage());

        // A full action string passes through unchanged, and a null package acts like an empty
        // one.
        assertEquals(true, common("runIntent", "type", Intent.ACTION_DIAL, "uri", "tel:123", "package", null));
        assertEquals(Intent.ACTION_DIAL, started().getAction());

        // A package that is not installed makes the call reply false and start nothing.
        assertEquals(false, common("runIntent", "type", "view", "uri", "https://hojra.ir", "package", "com.example.absent"));
        assertNull(started());
    }

    @Test
    public void shareAppSendsTheApkThroughTheProvider() {
        // shareApp sends a provider URI whose path ends in app.apk, wrapped in a chooser.
        assertEquals(true, common("shareApp"));
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri apk = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ir.hojra.app.provider", apk.getAuthority());
        assertTrue(apk.getPath().endsWith("app.apk"));
    }

    @Test
    public void setWallpaperPicksTheScreensByLocation() throws Exception {
        String path = file("wall.png").getPath();
        // The extracted shadow gives back the bytes last set for each screen flag.
        ShadowWallpaperManager wallpaper = Shadow.extract(WallpaperManager.getInstance(app));
        // Location 1 sets only the system screen to the file's bytes {1, 2, 3} and leaves the lock
        // screen unset. Location 2 then sets the lock screen.
        assertEquals(true, common("setWallpaper", "path", path, "location", 1));
        assertArrayEquals(new byte[]{1, 2, 3}, wallpaper.getWallpaper(WallpaperManager.FLAG_SYSTEM));
        assertNull(wallpaper.getWallpaper(WallpaperManager.FLAG_LOCK));
        assertEquals(true, common("setWallpaper", "path", path, "location", 2));
        assertTrue(wallpaper.getWallpaper(WallpaperManager.FLAG_LOCK) != null);

        // Rewriting the file to {9} shows that location 0 sets both screens from the current
        // contents.
        Files.write(new File(path).toPath(), new byte[]{9});
        assertEquals(true, common("setWallpaper", "path", path, "location", 0));
        assertArrayEquals(new byte[]{9}, wallpaper.getWallpaper(WallpaperManager.FLAG_SYSTEM));
        assertArrayEquals(new byte[]{9}, wallpaper.getWallpaper(WallpaperManager.FLAG_LOCK));

        // A missing location, a missing path or a file that does not exist each make the call
        // reply false.
        assertEquals(false, common("setWallpaper", "path", path));
        assertEquals(false, common("setWallpaper", "location", 1));
        assertEquals(false, common("setWallpaper", "path", path + ".missing", "location", 1));
    }

    @Test
    public void mimeTypeIntentDataAndSecureFlag() throws Exception {
        // The type follows the .pdf extension, since the file holds only three bytes.
        assertEquals("application/pdf", common("getMimeType", "path", file("doc.pdf").getPath()));

        // Extras come back as strings, so 42 becomes "42" and a null string becomes "". The data
        // URI comes back under "url".
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://hojra.ir/post/7?ref=push"))
                .putExtra("id", 42).putExtra("empty", (String) null);
        // Reassigning the field moves the helpers onto the new activity's engine, which received
        // this launch intent.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Map<?, ?> data = (Map<?, ?>) common("getIntentData");
        assertEquals("42", data.get("id"));
        assertEquals("", data.get("empty"));
        assertEquals("https://hojra.ir/post/7?ref=push", data.get("url"));
        // A custom-scheme URI also comes back unchanged.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("hojra://post/7"))).setup().get();
        assertEquals("hojra://post/7", ((Map<?, ?>) common("getIntentData")).get("url"));

        // addSecureFlag sets FLAG_SECURE on the activity's window.
        assertEquals(true, common("addSecureFlag"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void uniqueIdFallsBackFromAndroidIdToDeviceIdToMac() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        // A usual ANDROID_ID is returned as it is.
        assertEquals("a1b2c3d4e5f60789", call("hamrahpay", "method", "getUniqueId"));

        // The well-known fixed ANDROID_ID is not unique, so the telephony path runs.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Without READ_PHONE_STATE the reply value is the string "requestPermission"; once
        // granted, the telephony device id is returned.
        assertEquals("requestPermission", call("hamrahpay", "method", "getUniqueId"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", call("hamrahpay", "method", "getUniqueId"));

        // With no device id either, the Wi-Fi MAC address is used.
        shadowOf(telephony).setDeviceId(null);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("02:11:22:33:44:55", call("hamrahpay", "method", "getUniqueId"));

        // Up to API 28 a usable ANDROID_ID stays when the MAC is the platform's fixed placeholder.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        shadowOf(wifi).setMacAddress("02:00:00:00:00:00");
        assertEquals("a1b2c3d4e5f60789", call("hamrahpay", "method", "getUniqueId"));
    }

    @Test
    public void hamrahPayRequestsPhoneStateWithCode12() {
        // This group's request uses code 12, unlike the common group's code 1, and asks only for
        // READ_PHONE_STATE.
        assertEquals("requested", call("hamrahpay", "method", "requestPermission"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(12, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
    }
}
