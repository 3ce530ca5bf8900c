/*
 * Serves the "common" calls forwarded by AppApiChannelHandler, choosing an action by the call's
 * "method" argument. Each branch reads its own arguments and does one Android task, such as
 * checking connectivity, showing a toast, launching or sharing via intents, mapping short
 * permission names, setting the wallpaper or reading the launch intent, then replies through
 * result.success. Missing target activities, uninstalled packages and wallpaper I/O errors come
 * back as false rather than as channel errors. File paths become content URIs through FileProvider
 * with the authority package name + ".provider". That provider must therefore be declared for
 * openFile, openPdf, shareFile, shareApp and getMimeType to work.
 */
package app.api;

import static android.Manifest.permission.MODIFY_AUDIO_SETTINGS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import permissions.PermissionHelper;

public final class FileOpener {
    /**
     * The handler's activity is the context for every action, either directly or through its
     * application context.
     */
    public final AppApiChannelHandler handler;

    public FileOpener(AppApiChannelHandler handler) {
        this.handler = handler;
    }

    void onCall(MethodCall call, MethodChannel.Result result) {
        final String method = call.argument("method");
        switch (method){
            case "isConnected":
                ConnectivityManager connectivityManager = (ConnectivityManager) handler.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // A null active network, meaning no connection at all, yields false rather than an
                // exception.
                result.success(activeNetwork != null  &&  activeNetwork.isConnected());
                break;
            case "toast":
                String textToast =call.argument("text");
                Integer durationToast =call.argument("duration");
                // A duration of 0 gives LENGTH_SHORT; any other value, e.g. 1, gives LENGTH_LONG.
                Toast.makeText(handler.activity, textToast, durationToast == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                result.success(true);
                break;
            case "getDownloadsDirectory":
                String downloadDirectory = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                result.success(downloadDirectory);
                break;
            case "existPackage":
                String packageNameToCheckIfExist= call.argument("package");
                Context context = handler.activity.getApplicationContext();
                PackageManager packageManager= context.getPackageManager();
                try {
                    // getPackageInfo throws NameNotFoundException when the package is not
                    // installed, and that exception becomes the false reply.
                    packageManager.getPackageInfo(packageNameToCheckIfExist,
                            PackageManager.GET_META_DATA);
                    result.success(true);
                } catch (NameNotFoundException e) {
                    result.success(false);
                }
                break;
            case "openFile":
                this.openFile(call.argument("path"),call.argument("mime"),result);
                break;
            case "openPdf":
                // Same as openFile, but the MIME type is fixed, so the caller sends only a path.
                this.openFile(call.argument("path"),"application/pdf",result);
                break;
            case "shareText":
                String text =call.argument("text");
                try {
                    // shareText does not catch the exception itself. If no activity can handle the
                    // chooser, the catch here turns that into false.
                    shareText(text, this.handler.activity);
                    result.success(true);
                } catch (ActivityNotFoundException e) {
                    result.success(false);
                }
                break;
            case "shareFile":
                String pathShareFile =call.argument("path");
                String mimeShareFile =call.argument("mime");
                shareFile(pathShareFile,mimeShareFile,result);
                break;
            case "requestPermission":
                String namePermission =call.argument("name");
                // Five short names map to platform permissions; any other string is used
                // unchanged, so a full name like "android.permission.CAMERA" also works. Keep this
                // list in step with the one in hasPermission.
                if(namePermission.equals("write")){
                    namePermission = WRITE_EXTERNAL_STORAGE;
                }
                if(namePermission.equals("read")){
                    namePermission=READ_EXTERNAL_STORAGE;
                }
                if(namePermission.equals("record_audio")){
                    namePermission=RECORD_AUDIO;
                }
                if(namePermission.equals("modify_audio")){
                    namePermission=MODIFY_AUDIO_SETTINGS;
                }
                if(namePermission.equals("camera")){
                    namePermission=Manifest.permission.CAMERA;
                }
                // Request code 1 is used, and true is replied immediately, so the reply does not
                // reflect the user's choice.
                PermissionHelper.requestPermissions(this.handler.activity, new String[]{namePermission}, 1);
                result.success(true);
                break;
            case "hasPermission":
                String namePermissionHas =call.argument("name");
                if(namePermissionHas.equals("write")){
                    namePermissionHas = WRITE_EXTERNAL_STORAGE;
                }
                if(namePermissionHas.equals("read")){
                    namePermissionHas=READ_EXTERNAL_STORAGE;
                }
                if(namePermissionHas.equals("record_audio")){
                    namePermissionHas=RECORD_AUDIO;
                }
                if(namePermissionHas.equals("modify_audio")){
                    namePermissionHas=MODIFY_AUDIO_SETTINGS;
                }
                if(namePermissionHas.equals("camera")){
                    namePermissionHas=Manifest.permission.CAMERA;
                }
                // The mapping above must match requestPermission so that the same short name
                // checks the permission it requested.
                if(PermissionHelper.checkPermission(this.handler.activity, namePermissionHas) == PackageManager.PERMISSION_GRANTED){
                    result.success(true);
                }else {
                    result.success(false);
                }
                break;
            case "runIntent":
                String typeIntent = call.argument("type");
                String uriIntent = call.argument("uri");
                String packageIntent = call.argument("package");
                final Context contextIntent = this.handler.activity.getApplicationContext();
                // "edit" and "view" become ACTION_EDIT and ACTION_VIEW; any other string is used
                // as the action name as is.
                if(typeIntent.equals("edit")){
                    typeIntent=Intent.ACTION_EDIT;
                }
                if(typeIntent.equals("view")){
                    typeIntent=Intent.ACTION_VIEW;
                }
                Intent intentRunInternal = new Intent(typeIntent);
                intentRunInternal.setData(Uri.parse(uriIntent));
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an Activity.
                intentRunInternal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A non-empty package is checked first. If it is not installed the reply is false
                // and nothing launches; otherwise the intent is limited to that package.
                if(packageIntent != null && !packageIntent.equals("")){
                    PackageManager packageManagerIntent= contextIntent.getPackageManager();
                    try {
                        packageManagerIntent.getPackageInfo(packageIntent,
                                PackageManager.GET_META_DATA);
                    } catch (NameNotFoundException e) {
                        result.success(false);
                        break;
                    }
                    intentRunInternal.setPackage(packageIntent);
                }
                try {
                    contextIntent.startActivity(intentRunInternal);
                    result.success(true);
                } catch (ActivityNotFoundException e) {
                    result.success(false);
                }
                break;
            case "shareApp":
                final Context contextShareApp = this.handler.activity.getApplicationContext();
                // sourceDir is the path of the installed APK, which is offered to other apps as a
                // stream through the provider.
                String sourceDirShareApp = contextShareApp.getApplicationInfo().sourceDir;
                Intent intentShareApp = new Intent(Intent.ACTION_SEND);
                File fileShareApp = new File(sourceDirShareApp);
                Uri uriShareApp = FileProvider.getUriForFile(contextShareApp, contextShareApp.getPackageName() + ".provider", fileShareApp);
                // The read grant lets the receiving app open the content URI without holding
                // storage permission.
                intentShareApp.setType("*/*");
                intentShareApp.putExtra(Intent.EXTRA_STREAM, uriShareApp);
                intentShareApp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooserShareApp = Intent.createChooser(intentShareApp, "Share app via");
                chooserShareApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    contextShareApp.startActivity(chooserShareApp);
                    result.success(true);
                } catch (ActivityNotFoundException e) {
                    result.success(false);
                }
                break;
            case "setWallpaper":
                final String pathWallPaper = call.argument("path");
                final Integer locationWallPaper = call.argument("location");
                // Both arguments are required; if either is missing the reply is false and the
                // wallpaper is untouched.
                if (pathWallPaper == null || locationWallPaper == null) {
                    result.success(false);
                    break;
                }
                WallpaperManager wallpaperManager= WallpaperManager.getInstance(this.handler.activity.getApplicationContext());
                // try-with-resources closes the file stream after setStream, including when
                // setStream throws.
                try (FileInputStream stream = new FileInputStream(pathWallPaper)) {
                    // Location 1 sets the home screen (FLAG_SYSTEM) and 2 sets the lock screen.
                    // Any other value, e.g. 0 or 3, sets both. A null crop uses the whole image.
                    wallpaperManager.setStream(stream, null, true,
                            (locationWallPaper == 1) ? WallpaperManager.FLAG_SYSTEM :
                                    ((locationWallPaper == 2) ? WallpaperManager.FLAG_LOCK :
                                            WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM));
                    result.success(true);
                } catch (IOException | SecurityException ex) {
                    Log.e("Northwind", "Could not set wallpaper", ex);
                    result.success(false);
                }
                break;
            case "getMimeType":
                String pathGetMimeType = call.argument("path");
                // The type comes from the FileProvider's answer for this URI, which it derives
                // from the file's extension rather than its contents.
                Uri uriToMime = FileProvider.getUriForFile(this.handler.activity, this.handler.activity.getPackageName() + ".provider", new File(pathGetMimeType));
                ContentResolver contentResolver = this.handler.activity.getContentResolver();
                String typeGetMime = contentResolver.getType(uriToMime);
                result.success(typeGetMime);
                break;
            case "getIntentData":
                final Bundle extras = handler.activity.getIntent().getExtras();
                final HashMap<String, String> data = new HashMap<>();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        // Every extra is turned into a string with toString; a null value is
                        // stored as an empty string.
                        final String value = extras.get(key) != null ? extras.get(key).toString() : "";
                        data.put(key, value);
                    }
                }
                final Uri uri = handler.activity.getIntent().getData();
                if (uri != null) {
                    // The launch URI is stored under "url" and replaces any extra that used the
                    // same key.
                    data.put("url", uri.toString());
                }
                result.success(data);
                break;
            case "addSecureFlag":
                // FLAG_SECURE keeps the window out of screenshots and non-secure displays. Nothing
                // in this class clears it, so it lasts for the window's life.
                handler.activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
                result.success(true);
                break;
            default:
                result.success(null);
        }
    }

    /**
     * Opens a local file in a viewer chosen by the system for the given MIME type. setFlags first
     * replaces any flags, then NEW_TASK is added, and the read grant lets the viewer read the
     * content URI. A missing viewer replies false.
     */
    public final void openFile(String path, String mime, MethodChannel.Result result){
        Uri uri = FileProvider.getUriForFile(handler.activity,handler.activity.getPackageName() + ".provider", new File(path));
        Intent mediaIntent = new Intent();
        mediaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mediaIntent.setAction(Intent.ACTION_VIEW);
        mediaIntent.setDataAndType(uri, mime);
        mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            this.handler.activity.startActivity(mediaIntent);
            result.success(true);
        }catch(ActivityNotFoundException e){
            result.success(false);
        }
    }

    /**
     * Throws ActivityNotFoundException to the caller instead of replying, so result handling stays
     * in onCall.
     */
    private void shareText(String text, Context context){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        Intent chooser = Intent.createChooser(sendIntent,"Share using");
        context.startActivity(chooser);
    }

    /**
     * Shares one file through a chooser. The read grant and stream go on the inner SEND intent,
     * while the chooser gets its own task flags because createChooser returns a separate intent.
     */
    private void shareFile(String path, String mime, MethodChannel.Result result){
        Uri uri = FileProvider.getUriForFile(this.handler.activity,this.handler.activity.getPackageName() + ".provider", new File(path));
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final Intent chooser = Intent.createChooser(intent,"send to");
        chooser.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.handler.activity.startActivity(chooser);
            result.success(true);
        }catch(ActivityNotFoundException e){
            result.success(false);
        }
    }


}
