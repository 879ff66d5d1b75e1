package com.zenmebex.dcent.wallet.network.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmebex.dcent.wallet.CurrencySwitcher;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.util.RippleUtils;
import com.gallelin.wapi.wallet.currency.CurrencyValue;
import com.gallelin.wapi.wallet.currency.ExchangeBasedRippleValue;

import java.math.BigDecimal;

/**
 * An XRP account (main or test net). The balance is kept as text in XRP, for example "20.5 XRP".
 */
public class RippleAccountVO extends SyncAccountVO {

    public static final Parcelable.Creator<RippleAccountVO> CREATOR = new Parcelable.Creator<RippleAccountVO>() {
        @Override
        public RippleAccountVO createFromParcel(Parcel in) {
            return new RippleAccountVO(in);
        }

        @Override
        public RippleAccountVO[] newArray(int size) {
            return new RippleAccountVO[size];
        }
    };

    public RippleAccountVO() {
        // Empty Constructor
    }

    public RippleAccountVO(Parcel source) {
        super(source);
    }

    /**
     * Adds the XRP unit to a bare amount; "1.5" becomes "1.5 XRP". Text that already contains a
     * space is returned as is.
     */
    @Override
    public String getBalance() {
        String balance = super.getBalance();
        if (!balance.contains(" ")) {
            return balance + " " + "XRP";
        }
        return balance;
    }

    public boolean isTestNet() {
        return getCoinType().isTestnet();
    }

    /**
     * The balance in drops (1 XRP = 1,000,000 drops).
     */
    public BigDecimal getDrops() {
        return BigDecimal.valueOf(RippleUtils.xrpToDrops(getBigDecimalBalance()));
    }

    public CurrencyValue getCurrencyValue() {
        return ExchangeBasedRippleValue.from(getBigDecimalBalance(), "XRP");
    }

    public BigDecimal getFiatValue(CurrencySwitcher currencySwitcher) {
        return currencySwitcher.getAsFiatValue(getCurrencyValue()).getValue();
    }
}
