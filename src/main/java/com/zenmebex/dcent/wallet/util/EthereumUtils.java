/*
 * Helpers for Ethereum addresses, amounts and token icons. Address checks first test the general
 * hex shape, accept single-case addresses as they are, and verify mixed-case addresses against a
 * Keccak hash of the lowercased address. Amount helpers convert between gwei, wei, ether and token
 * base units with web3j Convert and BigDecimal. The icon loaders build a URL from the token symbol
 * and load it with Glide, sharing one set of request options.
 */
package com.zenmebex.dcent.wallet.util;

import com.zenmebex.dcent.wallet.network.ServerUrl;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenmebex.dcent.wallet.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Pattern;

import org.web3j.crypto.Hash;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

public class EthereumUtils {

    /**
     * Any-case pattern that fixes the shape: an optional 0x followed by exactly 40 hex digits.
     */
    private static final Pattern ignoreCaseAddrPattern = Pattern.compile("(?i)^(0x)?[0-9a-f]{40}$");
    private static final Pattern lowerCaseAddrPattern = Pattern.compile("^(0x)?[0-9a-f]{40}$");
    private static final Pattern upperCaseAddrPattern = Pattern.compile("^(0x)?[0-9A-F]{40}$");


    /**
     * The same ERC-20 drawable serves as placeholder, error and fallback image, so a view never
     * stays blank. Images are scaled to fit 80 by 80 and cached on disk.
     */
    private static final RequestOptions REQUEST_OPTS_ERC20_ICON = new RequestOptions()
            .error(R.drawable.ic_erc20)
            .placeholder(R.drawable.ic_erc20)
            .fallback(R.drawable.ic_erc20)
            .override(80, 80)
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.ALL);

    private final static BigDecimal BIG_DECIMAL_ZERO = BigDecimal.valueOf(0);

    public static boolean isCheckedAddress(final String ethereumAddress) {
        return isCheckedAddress(ethereumAddress, false, null);
    }

    /**
     * An empty string returns false. A string of the right shape in only lowercase or only
     * uppercase hex has no checksum to test and is accepted. Mixed case must pass the checksum
     * check.
     */
    public static boolean isCheckedAddress(final String ethereumAddress, boolean isEIP155, final String chainId) {
        if (ethereumAddress.isEmpty()) {
            return false;
        }

        if (!ignoreCaseAddrPattern.matcher(ethereumAddress).find()) {
            return false;
        }

        if (lowerCaseAddrPattern.matcher(ethereumAddress).find() || upperCaseAddrPattern.matcher(ethereumAddress).find()) {
            return true;
        } else {
            return validateChecksumAddress(ethereumAddress, isEIP155, chainId);
        }
    }

    /**
     * A letter must be uppercase when its matching hash digit is 8 or more, and lowercase
     * otherwise. Digits are not checked. For example, if the hash digit at a position is 'a' (10),
     * the letter there must be uppercase. With isEIP155 and a non-null chainId, the hashed text is
     * chainId, then "0x", then the lowercased address.
     */
    private static boolean validateChecksumAddress(final String ethereumAddress, boolean isEIP155, final String chainId) {

        String address = ethereumAddress.replace("0x", "");
        String addressHash = Numeric.toHexStringNoPrefix(Hash.sha3(
                (isEIP155 ? (((null != chainId) ? chainId.toString() + "0x" : "") + address.toLowerCase()) : address.toLowerCase())
                        .getBytes()));

        // The loop reads 40 characters, so it relies on the shape check above having left exactly
        // 40 after the prefix is removed.
        for (int i = 0; i < 40; i++) {
            // the nth letter should be uppercase if the nth digit of casemap is 1
            if (Character.isLetter(address.charAt(i))) {
                int val = Integer.parseInt(Character.toString(addressHash.charAt(i)), 16);
                if ((Character.isUpperCase(address.charAt(i)) && val <= 0x7) ||
                        (Character.isLowerCase(address.charAt(i)) && val > 0x7)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The gwei string is converted to wei and multiplied by gasPrice, and the product is then
     * shown in ether. For example, "20" and 21000 give 420000000000000 wei, which returns
     * "0.00042".
     */
    public static String calcMaxTransactionFee(String gasPriceGWeiStr, BigInteger gasPrice) {
        String ethFeeStr = Convert.toWei(gasPriceGWeiStr, Convert.Unit.GWEI).toBigInteger().multiply(gasPrice).toString();
        return Convert.fromWei(ethFeeStr, Convert.Unit.ETHER).toPlainString();
    }

    /**
     * The symbol is lowercased with the root locale to form the image name.
     */
    public static String getTokenImageUrl(String symbol) {
        // The server part comes from ServerUrl under this key, with the given default.
        return String.format(ServerUrl.of("tokenicons", "https://raw.githubusercontent.com/TrustWallet/tokens/master") + "/images/%s.png", symbol.toLowerCase(Locale.ROOT));
    }

    /**
     * Each load stage puts its drawable at the left of the TextView: placeholder while loading,
     * error image on failure, and the loaded icon on success. The target requests an 80 by 80
     * image.
     */
    public static void loadTokenImageToTextView(final TextView tv, String symbol) {
        Glide.with(tv.getContext())
                .load(getTokenImageUrl(symbol))
                .apply(REQUEST_OPTS_ERC20_ICON)
                .into(new SimpleTarget<Drawable>(80, 80) {
                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                        tv.setCompoundDrawablesWithIntrinsicBounds(placeholder, null, null, null);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        tv.setCompoundDrawablesWithIntrinsicBounds(errorDrawable, null, null, null);
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        tv.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                    }
                });
    }

    public static void loadTokenImageToTextView(final TextView tv, int resId) {
        Glide.with(tv.getContext())
                .load(resId)
                .apply(REQUEST_OPTS_ERC20_ICON)
                .into(new SimpleTarget<Drawable>(80, 80) {
                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                        tv.setCompoundDrawablesWithIntrinsicBounds(placeholder, null, null, null);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        tv.setCompoundDrawablesWithIntrinsicBounds(errorDrawable, null, null, null);
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        tv.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                    }
                });
    }

    /**
     * The shared options are set as defaults on this context's request manager, not applied to the
     * single request.
     */
    public static void loadTokenImage(ImageView iv, String symbol) {
        Glide.with(iv.getContext())
                .setDefaultRequestOptions(REQUEST_OPTS_ERC20_ICON)
                .load(getTokenImageUrl(symbol))
                .into(iv);
    }

    public static void loadTokenImage(ImageView iv, int resId) {
        Glide.with(iv.getContext())
                .setDefaultRequestOptions(REQUEST_OPTS_ERC20_ICON)
                .load(resId)
                .into(iv);
    }

    /**
     * Only the text before the first space is converted, so "1.5 ETH" becomes 1500000000000000000
     * wei. Text with no space makes substring throw, and any exception, including an unparsable
     * number, gives zero.
     */
    public static BigInteger getBalanceWeiFromEth(String amountText) {
        try {
            amountText = amountText.substring(0, amountText.indexOf(" ")).trim();
            return Convert.toWei(amountText, Convert.Unit.ETHER).toBigInteger();
        } catch (Exception e) {
            return new BigInteger("0");
        }
    }

    /**
     * The raw integer string is divided by 10 to the power decimal, truncated, and trailing zeros
     * are stripped. For example, "1234500" with decimal 6 gives "1.2345". Zero returns "0" without
     * dividing. A non-numeric string throws from the BigDecimal constructor.
     */
    public static String applyTokenDecimal(String balanceStr, int decimal) {
        BigDecimal balanceBig = new BigDecimal(balanceStr);
        if (balanceBig.compareTo(BIG_DECIMAL_ZERO) != 0) {
            return balanceBig.divide(new BigDecimal(10).pow(decimal), decimal, RoundingMode.DOWN)
                    .stripTrailingZeros().toPlainString();
        }

        return BIG_DECIMAL_ZERO.toPlainString();
    }
}
