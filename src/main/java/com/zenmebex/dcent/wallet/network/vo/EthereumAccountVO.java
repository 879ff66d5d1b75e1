/*
 * Parcelable Ethereum-type account record built on SyncAccountVO. It appends an ETH unit to bare
 * balances and converts the balance to a currency value: BTC for RSK coin types and ETH for all
 * others. From that value it gets a fiat amount through a CurrencySwitcher.
 */
package com.zenmebex.dcent.wallet.network.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.CurrencySwitcher;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.gallelin.wapi.wallet.currency.CurrencyValue;
import com.gallelin.wapi.wallet.currency.ExchangeBasedBitcoinValue;
import com.gallelin.wapi.wallet.currency.ExchangeBasedEthereumValue;

import java.math.BigDecimal;

public class EthereumAccountVO extends SyncAccountVO {

    public static final Parcelable.Creator<EthereumAccountVO> CREATOR = new Parcelable.Creator<EthereumAccountVO>() {
        @Override
        public EthereumAccountVO createFromParcel(Parcel in) {
            return new EthereumAccountVO(in);
        }

        @Override
        public EthereumAccountVO[] newArray(int size) {
            return new EthereumAccountVO[size];
        }
    };

    public EthereumAccountVO() {
        // Empty Constructor
    }

    /**
     * Adds the unit only when the balance has no space, e.g. "0.5" becomes "0.5 ETH", while "0.5
     * ETH" is returned unchanged.
     */
    @Override
    public String getBalance() {
        String balance = super.getBalance();
        if (!balance.contains(" ")) {
            return balance + " " + "ETH";
        }
        return balance;
    }

    public EthereumAccountVO(Parcel source) {
        super(source);
    }

    public boolean isTestNet() {
        return getCoinType().isTestnet();
    }

    public CurrencyValue getCurrencyValue() {
        // RSK and RSK_TESTNET are priced as BTC, and every other coin type is priced as ETH.
        if (this.getCoinType() == CoinType.RSK || this.getCoinType() == CoinType.RSK_TESTNET) {
            return ExchangeBasedBitcoinValue.from(this.getBigDecimalBalance(), "BTC");
        } else {
            return ExchangeBasedEthereumValue.from(this.getBigDecimalBalance(), "ETH");
        }
    }

    /**
     * Goes through getCurrencyValue, so a subclass that overrides it, such as Erc20AccountVO,
     * changes the fiat result too.
     */
    public BigDecimal getFiatValue(CurrencySwitcher currencySwitcher) {
        return currencySwitcher.getAsFiatValue(getCurrencyValue()).getValue();
    }

    public boolean isTokenAccount() {
        return false;
    }

}
