package com.zenmebex.dcent.wallet.util;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.zenmebex.dcent.wallet.CoinType;

import java.util.regex.Pattern;

public class DCentCommonUtil {
    public static final Pattern ALPHA_NUMBER_SPECIAL_CHAR_PATTERN = Pattern.compile("[a-zA-Z0-9@.!#$%&'*+\\-/=?^_`{|}~]+");


    public static String getCommonTitle(CoinType coinType) {
        return String.format("%s: My %s", coinType.name(), coinType.getCoinName());
    }

    /**
     * Whitespace-only input counts as empty here, while nullToEmptyString below keeps blank
     * strings as they are.
     */
    public static boolean isEmptyString(String str) {
        if (str != null && str.trim().length() > 0) {
            return false;
        }
        return true;
    }

    public static String nullToEmptyString(String str) {
        if (str != null && str.length() > 0) {
            return str;
        }
        return "";
    }

    public static SpannableString generateSpannableText(Context context, CoinType coinType, String text) {
        SpannableString spannableString = new SpannableString(text);
        // The text before the first space takes the coin colour and the rest is grey. With no
        // space, the whole text takes the coin colour.
        int pos = text.indexOf(' ');
        if (pos < 0) {
            // The spans do not grow when text is inserted at their edges.
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, coinType.getColorResourceId())), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        }
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, coinType.getColorResourceId())), 0, pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), pos, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
