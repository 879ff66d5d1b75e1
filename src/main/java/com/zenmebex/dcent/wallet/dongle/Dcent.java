/*
 * Collects dongle-wide constants and static helpers: length limits for labels and names, toast
 * shortcuts that all end in one private method, an emulator check built from Build properties, and
 * two enums, one of plain names and one mapping commands to lowercase strings. Every member is
 * static or an enum, so nothing is ever instantiated or shared as state.
 */
package com.zenmebex.dcent.wallet.dongle;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.zenmebex.dcent.wallet.R;

public class Dcent {
    /**
     * Length limits published for other classes; nothing in this class checks any value against
     * them.
     */
    public static final int MAX_DONGLE_LABEL_LENGTH = 10;
    public static final int MAX_COIN_GROUP_LENGTH = 14;
    public static final int MAX_COIN_NAME_LENGTH = 14;
    public static final int MAX_ACCOUNT_LABEL_LENGTH = 14;

    public static void showConnectPleaseToast(final Context context) {
        Toast.makeText(context, R.string.please_connect_dcent_dongle, Toast.LENGTH_LONG).show();
    }

    public static void showNetworkNotConnectedToast(final Context context) {
        Toast.makeText(context, R.string.connection_unavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * The int overloads resolve the string resource through the given context before delegating,
     * so the context must be able to read app resources.
     */
    public static void showToast(final Context context, final String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(final Context context, final int messageId) {
        showToast(context, context.getString(messageId), Toast.LENGTH_SHORT);
    }

    public static void showLongToast(final Context context, final String message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showLongToast(final Context context, final int messageId) {
        showToast(context, context.getString(messageId), Toast.LENGTH_LONG);
    }

    /**
     * Every public toast helper ends here, so a change to how toasts are made or shown applies to
     * all of them at once.
     */
    private static void showToast(final Context context, final String message, final int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /**
     * Returns true as soon as any single marker matches, except the brand and device test, which
     * needs both to start with "generic" to count.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Bare constants carrying no value; only their names and ordinals tell them apart.
     */
    public enum Argument {
        COIN_TYPE,

        ETH_ACCOUNT_VO,

        ERC20_ACCOUNT_VO,

        RIPPLE_ACCOUNT_VO,

        TRANSACTION_DETAIL_VO,

        BTC_ACCOUNT_ID,

        ACCOUNT_LABEL, SEND_AMOUNT,

        SEND_ADDRESS
    }

    /**
     * Each command holds its own string, returned by getName(), which differs from the enum's
     * name(): GET_ADDRESS.getName() is "get_address" while GET_ADDRESS.name() is "GET_ADDRESS",
     * and RIPPLE_TRANSACTION maps to just "transaction".
     */
    public enum Command {
        GET_ADDRESS("get_address"),
        GET_INFO("get_info"),
        SET_LABEL("set_label"),
        GET_ACCOUNT_INFO("get_account_info"),
        SYNC_ACCOUNT("sync_account"),

        RIPPLE_TRANSACTION("transaction");

        private String name;

        Command(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
