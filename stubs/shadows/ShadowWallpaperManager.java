// Robolectric shadow that stands in for WallpaperManager, whose own Robolectric shadow fails on this
// host at SDK 35. setStream keeps the image bytes for each screen that the flags name.
package shadows;

import android.app.WallpaperManager;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
    private final Map<Integer, byte[]> wallpapers = new HashMap<>();

    @Implementation
    protected int setStream(InputStream bitmapData, Rect visibleCropHint, boolean allowBackup, int which)
            throws IOException {
        byte[] image = bitmapData.readAllBytes();
        for (int flag : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
            if ((which & flag) != 0) {
                wallpapers.put(flag, image);
            }
        }
        // This is the count of screens that hold an image, not the new wallpaper's id that
        // WallpaperManager returns.
        return wallpapers.size();
    }

    /** The image last set for one screen, FLAG_SYSTEM or FLAG_LOCK, or null. */
    public byte[] getWallpaper(int flag) {
        return wallpapers.get(flag);
    }
}
