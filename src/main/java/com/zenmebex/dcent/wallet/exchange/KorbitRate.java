/*
 * Holds one Korbit KRW ticker, with its fields bound from JSON keys by the Google client's Key
 * annotations. The coin code arrives through setCoinName after parsing, and getExchangeRate
 * combines it with last and changePercent to build a MarketRate.
 */
package com.zenmebex.dcent.wallet.exchange;

import com.google.api.client.util.Key;

public class KorbitRate implements MarketExchangeRate {
    @Key("timestamp")
    private long timestamp;
    @Key("ask")
    private long ask; //판매가
    @Key("bid")
    private long bid; //구입가
    @Key("low")
    private long low; //저가
    @Key("high")
    private long high; //고가
    @Key("last")
    private long last; //최종 거래가 (원)
    @Key("volume")
    private double volume; //거래량
    @Key("change")
    private long change; //변동가
    @Key("changePercent")
    private float changePercent; //변동률

    private String coinName; //btc, etc, eth, xrp, bch, ltc


    private static final String MARKET_SOURCE_NAME = "Korbit";

    public KorbitRate() {
    }

    public void setCoinName(String coinName) {
        this.coinName = coinName;
    }

    @Override
    public String toString() {
        return coinName + ": " + last;
    }

    @Override
    public MarketRate getExchangeRate() {
        // setCoinName must be called first, because MarketRate switches on the coin name and a
        // null code throws there.
        return new MarketRate(MARKET_SOURCE_NAME, coinName, "KRW", last, changePercent);
    }

    public static String getMarketSourceName() {
        return MARKET_SOURCE_NAME;
    }
}
