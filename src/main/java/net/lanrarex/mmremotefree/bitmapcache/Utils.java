/*
 * Static helpers that check the running Android API level and that decode and scale bitmaps
 * through the platform's BitmapFactory and Bitmap.
 */
package net.lanrarex.mmremotefree.bitmapcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

public class Utils {

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasSnowCone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static Bitmap bitmapFromResource(Context context, int resourceId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /**
     * Scales to exactly width by height with filtering on, so the aspect ratio changes unless the
     * caller passes matching sizes.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
