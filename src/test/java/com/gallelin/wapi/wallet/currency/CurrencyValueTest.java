/*
 * Tests how CurrencyValue kinds convert against a fixed rate provider defined in the test. It
 * converts bitcoin to dollars, dollars back to satoshis, a sum of two coins into dollars, and a
 * currency whose rate has no price.
 */
package com.gallelin.wapi.wallet.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.gallelin.wapi.model.ExchangeRate;

import org.junit.Test;

import java.math.BigDecimal;

public class CurrencyValueTest {
    /** BTC at 20000 USD, ETH at 1000 USD; EUR known but without a price. */
    private static final ExchangeRateProvider RATES = new ExchangeRateProvider() {
        @Override
        public ExchangeRate getExchangeRate(String currency) {
            // A currency given on its own is priced as bitcoin.
            return getExchangeRate("BTC", currency);
        }

        @Override
        public ExchangeRate getExchangeRate(String coin, String currency) {
            // EUR gets a rate object without a price. Any other currency but USD, or a coin other
            // than BTC or ETH, gets null.
            if (currency.equals("EUR")) {
                return ExchangeRate.missingRate("test", 0, currency);
            }
            if (!currency.equals("USD")) {
                return null;
            }
            return coin.equals("BTC") ? new ExchangeRate("test", 0, 20000, "USD")
                    : coin.equals("ETH") ? new ExchangeRate("test", 0, 1000, "USD") : null;
        }
    };

    @Test
    public void valuesConvertThroughTheRateBothWays() {
        CurrencyValue halfBitcoin = ExactBitcoinValue.from(50000000);
        CurrencyValue dollars = CurrencyValue.fromValue(halfBitcoin, "USD", RATES);
        // compareTo ignores scale, which BigDecimal.equals does not. 0.5 BTC × 20000 = 10000.
        assertEquals(0, new BigDecimal("10000").compareTo(dollars.getValue()));
        // The converted value still carries the exact bitcoin value it came from.
        assertSame(halfBitcoin, dollars.getExactValueIfPossible());

        // 100 USD at 20000 USD per bitcoin is 0.005 BTC.
        assertEquals(500000, ExactCurrencyValue.from(new BigDecimal("100"), "USD").getAsBitcoin(RATES).getLongValue());

        // Each currency of a sum converts at its own rate: 10000 + 2 * 1000.
        CurrencySum sum = new CurrencySum();
        sum.add(halfBitcoin);
        sum.add(ExchangeBasedEthereumValue.from(new BigDecimal("2"), "ETH"));
        assertEquals(0, new BigDecimal("12000").compareTo(CurrencyValue.fromValue(sum, "USD", RATES).getValue()));

        // A known currency without a price gives null, not a zero value.
        assertNull(CurrencyValue.fromValue(halfBitcoin, "EUR", RATES));
    }
}
