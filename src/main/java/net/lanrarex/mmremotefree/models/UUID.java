package net.lanrarex.mmremotefree.models;

import android.content.Context;

import java.util.Locale;

/**
 * The client's unique ID, which the server and the web services use to tell clients apart, and its
 * control value: two hex digits derived from the ID that let a receiver spot a mistyped ID.
 */
public class UUID {

    /** A new random ID of 32 hex digits. The caller stores it. */
    public static String generateUniqueID(Context context) {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    public static String uniqueIDControl(String id) {
        int sum = 0;
        for (int i = 0; i < id.length(); i++)
            sum = (sum * 31 + id.charAt(i)) % 251;
        return String.format(Locale.US, "%02x", sum);
    }
}
