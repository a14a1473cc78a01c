/*
 * Stateless helpers used across the app: string checks, MD5 hashing, URL query parsing and
 * encoding, device, screen and network facts, colour and email validation, and recursive file
 * deletion. Each method stands alone and shares no state. Several catch their own exceptions and
 * return null, an empty string or false instead, so callers must check for those values.
 */
package com.sollario.infinity.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class StaticUtils {

    /**
     * True only for a non-null string with at least one character; a string of spaces counts as
     * not empty.
     */
    public static boolean isNotEmptyOrNull(String s) {
        return s != null && s.length() > 0;
    }

    /** Lower-case hex MD5 of the UTF-8 string, used as cache file names */
    public static String makeMd5(String s) {
        try {
            // A null input throws here, and the catch turns that into a null return; the digest is
            // always 16 bytes, which gives 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask turns the signed byte into 0..255, so byte -1 prints as ff and byte 10
                // as 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getAppVersion(Context context) {
        try {
            // Returns the manifest versionName, which may itself be null; the empty string comes
            // back only when the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static String getUdid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The query parameters after '?' in their order, URL-decoded; empty when there is no '?' */
    public static Map<String, String> splitQuery(String url) throws UnsupportedEncodingException {
        Map<String, String> queryPairs = new LinkedHashMap<String, String>();
        // Only the first '?' starts the query, and a '#' fragment is not removed, so it stays part
        // of the last value.
        int start = url.indexOf('?');
        if (start < 0) {
            return queryPairs;
        }
        // Empty pairs from '&&' or a trailing '&' are skipped. A key without '=' maps to an empty
        // value, and a repeated key keeps its last value but its first position, e.g. ?a=1&b&a=3
        // gives {a=3, b=}.
        for (String pair : url.substring(start + 1).split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int idx = pair.indexOf('=');
            String key = idx < 0 ? pair : pair.substring(0, idx);
            String value = idx < 0 ? "" : pair.substring(idx + 1);
            // Decoding also turns '+' into a space; a malformed % escape throws
            // IllegalArgumentException out of this method.
            queryPairs.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return queryPairs;
    }

    public static float getScreenDensityScale(Context context) {
        // Factor from dp to pixels, e.g. 2.0 on a 320 dpi screen, so 10 dp is 20 px.
        return context.getResources().getDisplayMetrics().density;
    }

    /** {width, height} of the display in pixels */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[] { metrics.widthPixels, metrics.heightPixels };
    }

    public static String getScreenDensity(Activity activity) {
        // Dots per inch as a decimal string, e.g. "480".
        return Integer.toString(activity.getResources().getDisplayMetrics().densityDpi);
    }

    public static String getIPAddress(boolean useIPv4) {
        try {
            // Returns the first non-loopback address of the requested family in interface
            // enumeration order, or an empty string when none matches or the lookup throws.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // IPv6 text always contains ':' and IPv4 text never does, which tells the
                        // two families apart.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (useIPv4 && isIPv4) {
                            return sAddr;
                        } else if (!useIPv4 && !isIPv4) {
                            // Drops the zone suffix and upper-cases the rest, e.g. fe80::1%wlan0
                            // becomes FE80::1.
                            int delim = sAddr.indexOf('%');
                            return (delim < 0 ? sAddr : sAddr.substring(0, delim)).toUpperCase(Locale.US);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static String getDayOfWeek(Calendar calendar) {
        // Full English day name, e.g. "Monday", whatever the device locale.
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
    }

    public static boolean isValidColour(String colour) {
        try {
            // parseColor throws for text it cannot read, so reaching the next line means the text
            // is accepted, e.g. "#FF0000" or "red".
            Color.parseColor(colour);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isValidEmail(String email) {
        // Null and empty fail before the pattern is applied.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String urlEncode(String s) {
        try {
            // Form encoding: spaces become '+', not %20.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete fails on a directory that is not empty. listFiles
        // returns null on an I/O error, and then only the final delete is tried.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // The result of delete is ignored, so a file that cannot be removed is left without any
        // report.
        fileOrDirectory.delete();
    }
}
