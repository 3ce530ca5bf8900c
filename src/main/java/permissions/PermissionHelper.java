/*
 * Static pass-throughs to androidx.core. The check returns the platform's grant result for one
 * permission. The request shows the system dialog, and its answer comes back to the activity under
 * the given request code.
 */
package permissions;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests runtime permissions through androidx.core.
 */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    /** Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
