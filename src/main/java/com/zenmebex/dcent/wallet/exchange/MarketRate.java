/*
 * Normalized price record for one coin on one market, built by the Coinone and Korbit rate types;
 * it meets the same contract by returning itself. The constructor derives a display name from the
 * lowercase coin code. The other methods map that code to an icon, build display and storage
 * strings, and order rates by price.
 */
package com.zenmebex.dcent.wallet.exchange;

import android.support.annotation.NonNull;

import com.zenmebex.dcent.wallet.R;

public class MarketRate implements MarketExchangeRate, Comparable<MarketRate> {
    public String marketName;
    public String coinName;
    public String coinRealName;
    public String currency;
    public long price;
    public float changePercent;

    public MarketRate(String marketName, String coinName, String currency, long price, float changePercent) {
        this.marketName = marketName;
        this.coinName = coinName;
        // Computed once here; a code missing from the table, or written in another case, keeps the
        // code itself as its display name, so "doge" stays "doge".
        this.coinRealName = getCoinRealName(coinName);
        this.currency = currency;
        this.price = price;
        this.changePercent = changePercent;
    }

    /**
     * Matching is case-sensitive against lowercase codes, and a null coinName throws
     * NullPointerException from the string switch.
     */
    private String getCoinRealName(String coinName) {
        switch (coinName) {
            case "btc":
                return "Bitcoin";
            case "eth":
                return "Ethereum";
            case "etc":
                return "Ethereum Classic";
            case "xrp":
                return "Ripple";
            case "bch":
                return "Bitcoin Cash";
            case "ltc":
                return "Litecoin";
            case "neo":
                return "NEO";
            case "eos":
                return "EOS";
            case "iota":
                return "IOTA";
            case "omg":
                return "OmiseGO";
            case "btg":
                return "Bitcoin Gold";
            case "qtum":
                return "Qtum";
            case "xtz":
                return "Tezos";
            case "zrx":
                return "0x";
            case "knc":
                return "Kyber Network";
            case "zil":
                return "Zilliqa";
            case "data":
                return "Streamr DATAcoin";
            default:
        }

        return coinName;
    }

    public int getImageResourceId() {
        // Codes not listed below fall back to the Bitcoin icon.
        int imageResourceId = R.drawable.ic_bitcoin;
        switch (coinName) {
            case "btc": imageResourceId = R.drawable.ic_bitcoin; break;
            case "eth": imageResourceId = R.drawable.ic_ethereum; break;
            case "etc": imageResourceId = R.drawable.ic_ethereum_classic; break;
            case "xrp": imageResourceId = R.drawable.ic_ripple; break;
            case "bch": imageResourceId = R.drawable.ic_bitcoin_cash; break;
            case "ltc": imageResourceId = R.drawable.ic_litecoin; break;
            case "neo": imageResourceId = R.drawable.ic_neo; break;
            case "eos": imageResourceId = R.drawable.ic_eos; break;
            case "iota": imageResourceId = R.drawable.ic_iota; break;
            case "omg": imageResourceId = R.drawable.ic_omisego; break;
            case "btg": imageResourceId = R.drawable.ic_bitcoin_gold; break;
            case "qtum": imageResourceId = R.drawable.ic_qtum; break;
            case "xtz": imageResourceId = R.drawable.ic_tezos; break;
            case "zrx": imageResourceId = R.drawable.ic_0x; break;
            case "knc": imageResourceId = R.drawable.ic_kyber_network; break;
            case "zil": imageResourceId = R.drawable.ic_zilliqa; break;
            case "data": imageResourceId = R.drawable.ic_streamr_datacoin; break;
        }

        return imageResourceId;
    }

    /**
     * For example, "btc" with "KRW" gives "BTC/KRW".
     */
    public String getCoinSummery() {
        return coinName.toUpperCase() + "/" + currency.toUpperCase();
    }

    public String getStoredKey() {
        // For example, Korbit, btc and KRW give "Korbit_btc_KRW"; each part keeps its own case.
        return marketName + "_" + coinName + "_" + currency;
    }

    public String getStoredValue() {
        // Price and change are joined by an underscore, so 8000000 and 2.5 give "8000000_2.5".
        return price + "_" + changePercent;
    }

    @Override
    public int compareTo(@NonNull MarketRate rate) {
        // Orders by descending price: a rate priced 100 compared with one priced 300 returns 200,
        // which places the higher price first. The long difference is cast to int.
        return (int) (rate.price - this.price);
    }

    @Override
    public MarketRate getExchangeRate() {
        // Lets a MarketRate stand wherever a MarketExchangeRate is expected, with no new object
        // created.
        return this;
    }
}
