/*
 * Static helpers around an Android Context. They show a short toast, check e-mail and
 * mobile-number strings against precompiled patterns, read the OS release and device model from
 * Build, read an asset file as UTF-8 text, and query the ConnectivityManager's active network.
 * Both network methods go through activeNetwork, so a missing connectivity service and a missing
 * active network both count as "no network".
 */
package com.by.happypig.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Small helpers: toasts, contact checks, device and network facts, asset text.
 */
public class Utils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * For example, "13812345678" matches, while "12812345678" fails on its second digit and a
     * 10-digit string fails on length.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static void Toast(Context context, String msg) {
        android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static boolean isEmail(String email) {
        // Null is checked first because matcher(null) throws NullPointerException.
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * A mainland mobile number: 11 digits starting with 13 to 19.
     */
    public static boolean isMobileNO(String mobiles) {
        return mobiles != null && MOBILE.matcher(mobiles).matches();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * The text of assets/fileName, or what was read before an error.
     */
    public static String getJson(Context context, String fileName) {
        StringBuilder sb = new StringBuilder();
        // try-with-resources closes the reader and the asset stream on both success and error. If
        // the asset cannot be opened, nothing is appended and the result is "".
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops the line terminators and '\n' is appended after every line. So
                // "\r\n" becomes "\n", and the result ends with '\n' even when the file does not.
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            // The error is only printed, so a caller cannot tell partial text from the whole file.
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but is still connecting gives false.
        return info != null && info.isConnected();
    }

    /**
     * "WIFI" on Wi-Fi, "2G/3G/4G网络" on mobile data, the type's name on others, null without a
     * network.
     */
    public static String getCurrentNetType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return null;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "2G/3G/4G网络";
        }
        return info.getTypeName();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager is treated the same as having no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
