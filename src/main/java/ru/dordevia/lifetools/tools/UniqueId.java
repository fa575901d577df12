/*
 * Builds a device identifier string once per process and caches it in a static field. get returns
 * the cached value or calls generate on the first request. generate hashes ANDROID_ID into the
 * UUID's high 64 bits and folds several Build properties into its low 64 bits.
 */
package ru.dordevia.lifetools.tools;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public class UniqueId {

    /**
     * Null means no identifier has been built yet in this process.
     */
    private static String id = null;


    public static String get(Context context) {
        // Only the first call's context is used, and later calls return the same string.
        if (id == null) {
            id = generate(context);
        }
        return id;
    }

    private static String generate(Context context) {
        String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Accumulator starts at zero, so the first shift adds nothing before BOARD is OR-ed in.
        long FIXED_ID = 0;
        // Each step shifts the accumulated value before OR-ing in the next build property
        FIXED_ID =
                ((((((((((((FIXED_ID << 2 | (Build.BOARD.hashCode() % 100))
                        << 2 | (Build.BRAND.hashCode() % 100))
                        << 2 | (Build.CPU_ABI.hashCode() % 100))
                        << 2 | (Build.DEVICE.hashCode() % 100))
                        << 2 | (Build.DISPLAY.hashCode() % 100))
                        << 2 | (Build.HOST.hashCode() % 100))
                        << 2 | (Build.ID.hashCode() % 100))
                        << 2 | (Build.MANUFACTURER.hashCode() % 100))
                        << 2 | (Build.MODEL.hashCode() % 100))
                        << 2 | (Build.PRODUCT.hashCode() % 100))
                        << 2 | (Build.TAGS.hashCode() % 100))
                        << 2 | (Build.TYPE.hashCode() % 100))
                        << 2 | (Build.USER.hashCode() % 100);

        // The int hash of ANDROID_ID is widened to long as the most significant bits, and FIXED_ID
        // becomes the least significant bits.
        UUID deviceUuid = new UUID(ANDROID_ID.hashCode(), FIXED_ID);

        return deviceUuid.toString();
    }
}
