/*
 * Stateless static helpers that share no fields. Each method takes the Context, storage or network
 * it needs from its caller, except loadEnglish, which uses the application instance. They cover
 * address parsing, clipboard access, amount formatting and small view and intent tasks.
 */
package com.zenmebex.dcent.wallet.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.gallelin.wapi.wallet.WalletAccount;
import com.gallelin.wapi.wallet.currency.CurrencyValue;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.zenmebex.dcent.wallet.WalletApplication;
import com.zenmebex.dcent.wallet.persistence.MetadataStorage;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * Absent when the text is no address of that network.
     */
    public static Optional<Address> addressFromString(String someString, NetworkParameters network) {
        if (someString == null) {
            return Optional.absent();
        }
        // Trimming lets pasted text with surrounding spaces or a newline parse. A null parse
        // result becomes absent through fromNullable.
        return Optional.fromNullable(Address.fromString(someString.trim(), network));
    }

    public static String getClipboardString(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // An empty clip, or a first item with no text, yields "" instead of null.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    public static void clearClipboardString(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty plain-text clip replaces the old one, so a later getClipboardString returns "".
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
    }

    /**
     * For example 0.5 BTC kept to 8 places shows as "0.5 BTC".
     */
    public static String getFormattedValueWithUnit(CurrencyValue value, Denomination denomination) {
        if (value == null || value.getValue() == null) {
            return "";
        }
        // RoundingMode.DOWN truncates instead of rounding, so 0.123456789 at 8 places gives
        // 0.12345678. stripTrailingZeros drops the padding, and toPlainString prints 10 as "10"
        // instead of "1E+1".
        String amount = value.getValue().setScale(denomination.getDecimalPlaces(), RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString();
        return amount + " " + value.getCurrency();
    }

    /**
     * The string as the English resources have it, whatever the current language.
     */
    public static String loadEnglish(int resId) {
        Context context = WalletApplication.getInstance();
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // Works on a copy, so only the locale changes and the app's own configuration stays as it
        // is.
        configuration.setLocale(Locale.ENGLISH);
        return context.createConfigurationContext(configuration).getString(resId);
    }

    public static void openWebsite(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed when the context is not an Activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Margins are given in dp.
     */
    public static void setMargins(Context context, CardView view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(dp(context, left), dp(context, top), dp(context, right), dp(context, bottom));
        view.setLayoutParams(params);
    }

    private static int dp(Context context, int value) {
        // applyDimension returns pixels as a float scaled by density, and the cast truncates. For
        // example, 8 dp at density 1.5 gives 12.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Sorted by label, accounts without a label last.
     */
    public static List<WalletAccount> sortAccounts(List<WalletAccount> accounts, MetadataStorage storage) {
        List<WalletAccount> sorted = new ArrayList<>(accounts);
        Collections.sort(sorted, (a, b) -> {
            String labelA = storage.getLabelByAccount(a.getId()).or("\uffff");
            String labelB = storage.getLabelByAccount(b.getId()).or("\uffff");
            return labelA.compareToIgnoreCase(labelB);
        });
        return sorted;
    }
}
