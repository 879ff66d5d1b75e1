/*
 * Holds one account's dongle id, coin group and name, label, balance text, receiving-address path,
 * address and a dongle-sync flag, and moves it between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, with the flag
 * as one byte. The coin group string is resolved to a CoinType on demand, and the balance text can
 * be parsed into a BigDecimal.
 */
package com.zenmebex.dcent.wallet.dongle.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmebex.dcent.wallet.CoinType;

import java.math.BigDecimal;

public class SyncAccountVO  implements Parcelable {
	private String dongleId;
	private String coinGroup;
	private String coinName;
    private String label;
    private String balance;
    private String receivingAddressPath;
    private String address;
    private boolean isSyncToDongle;

    public SyncAccountVO() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * shifts every later field.
     */
    public SyncAccountVO(Parcel in) {
		this.dongleId = in.readString();
		this.coinGroup = in.readString();
		this.coinName = in.readString();
        this.label = in.readString();
        this.balance = in.readString();
        this.receivingAddressPath = in.readString();
        this.address = in.readString();
        // Any byte other than 1 reads as false.
        this.isSyncToDongle = in.readByte() == 1;
    }


	/**
	 * Leaves address null and the sync flag false.
	 */
	public SyncAccountVO(String dongleId
            , String coinGroup
            , String coinName
            , String label
            , String balance
            , String receivingAddressPath){

		this.dongleId = dongleId;

		this.coinGroup = coinGroup;
		
		this.coinName = coinName;
        this.label = label;
        this.balance = balance;
        this.receivingAddressPath = receivingAddressPath;
	}
	
	public SyncAccountVO(String dongleId
            , String coinGroup
            , String coinName
            , String label
            , String balance
            , String receivingAddressPath
            , String address
            , boolean isSyncToDongle){

		this.dongleId = dongleId;

		this.coinGroup = coinGroup;
		
		this.coinName = coinName;
        this.label = label;
        this.balance = balance;
        this.receivingAddressPath = receivingAddressPath;
        this.address = address;
        this.isSyncToDongle = isSyncToDongle;
	}

	public String getDongleId() {
		return dongleId;
	}

	public void setDongleId(String dongleId) {
		this.dongleId = dongleId;
	}

	public String getCoinGroup() {
		return coinGroup;
	}

	public void setCoinGroup(String coinGroup) {
		this.coinGroup = coinGroup;
	}

	public String getCoinName() {
		return coinName;
	}
	
	public void setCoinName(String coinName) {
		this.coinName = coinName;
	}
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    public String getBalance() {
        return balance;
    }

    public BigDecimal getBigDecimalBalance() {
        // Strips every character except digits and dots before parsing, so "1,234.5 BTC" becomes
        // 1234.5 and "-2" becomes 2; text with no digits or dots leaves an empty string, which
        // BigDecimal rejects with NumberFormatException, and a null balance throws
        // NullPointerException.
        return new BigDecimal(balance.replaceAll("[^0-9.]", ""));
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }
    public String getReceivingAddressPath() {
        return receivingAddressPath;
    }

    public void setReceivingAddressPath(String receivingAddressPath) {
        this.receivingAddressPath = receivingAddressPath;
    }
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
	public int describeContents() {
		return 0;
	}

    /**
     * Returns the first CoinType, in enum declaration order, whose coin group equals this group
     * ignoring case; an unmatched group yields UNKNOWN.
     */
    public CoinType getCoinType(){
        for(CoinType coinType : CoinType.values()){
            if(coinType.getCoinGroup().equalsIgnoreCase(this.coinGroup)){
                return coinType;
            }
        }
        return CoinType.UNKNOWN;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(dongleId);
		dest.writeString(coinGroup);
		dest.writeString(coinName);
        dest.writeString(label);
        dest.writeString(balance);
        dest.writeString(receivingAddressPath);
        dest.writeString(address);
        // The sync flag is written last as 1 or 0, matching the constructor's final byte read.
        dest.writeByte((byte) (isSyncToDongle ? 1 : 0));
	}

	/**
	 * Lets Android rebuild single instances and arrays from a Parcel through the Parcel
	 * constructor.
	 */
	public static final Creator<SyncAccountVO> CREATOR = new Creator<SyncAccountVO>() {
		@Override
		public SyncAccountVO createFromParcel(Parcel in) {
			return new SyncAccountVO(in);
		}

		@Override
		public SyncAccountVO[] newArray(int size) {
			return new SyncAccountVO[size];
		}
	};

    @Override
    public String toString() {
        return "SyncAccountVO{" +
                "dongleId='" + dongleId + '\'' +
                ", coinGroup='" + coinGroup + '\'' +
                ", coinName='" + coinName + '\'' +
                ", label='" + label + '\'' +
                ", balance='" + balance + '\'' +
                ", receivingAddressPath='" + receivingAddressPath + '\'' +
                ", address='" + address + '\'' +
                ", isSyncToDongle=" + isSyncToDongle +
                '}';
    }
}
