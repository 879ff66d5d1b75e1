/*
 * Holds one outgoing Ethereum-style transfer so it can be passed between Android components. One
 * constructor fills the coin-transfer fields and the other the token-transfer fields. The parcel
 * code writes and reads all eight fields in one fixed order, so any field a constructor left null
 * travels as null.
 */
package com.zenmebex.dcent.wallet.network.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An Ethereum/RSK or token transfer to be signed on the dongle. Amount, gas price and gas limit
 * are decimal strings in wei (token units for a token transfer). A coin transfer carries
 * transaction data, a token transfer carries its contract instead.
 */
public class EthereumTransactionVO implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor when this object is read from a Parcel.
     */
    public static final Parcelable.Creator<EthereumTransactionVO> CREATOR = new Parcelable.Creator<EthereumTransactionVO>() {
        @Override
        public EthereumTransactionVO createFromParcel(Parcel in) {
            return new EthereumTransactionVO(in);
        }

        @Override
        public EthereumTransactionVO[] newArray(int size) {
            return new EthereumTransactionVO[size];
        }
    };

    private EthereumAccountVO ethereumAccountVO;
    private String toAddr;
    private String amount;
    private String gasPrice;
    private String gasLimit;
    private String transactionData;
    private String desc;
    private ContractTransactionVO contractTransactionVO;

    /**
     * Coin transfer: contractTransactionVO stays null.
     */
    public EthereumTransactionVO(EthereumAccountVO accountVO, String toAddr, String amount, String gasPrice,
                                 String gasLimit, String transactionData, String desc) {
        this.ethereumAccountVO = accountVO;
        this.toAddr = toAddr;
        this.amount = amount;
        this.gasPrice = gasPrice;
        this.gasLimit = gasLimit;
        this.transactionData = transactionData;
        this.desc = desc;
    }

    /**
     * Token transfer: transactionData and desc stay null, and the contract takes their place.
     */
    public EthereumTransactionVO(EthereumAccountVO accountVO, String toAddr, String amount, String gasPrice,
                                 String gasLimit, ContractTransactionVO contractTransactionVO) {
        this.ethereumAccountVO = accountVO;
        this.toAddr = toAddr;
        this.amount = amount;
        this.gasPrice = gasPrice;
        this.gasLimit = gasLimit;
        this.contractTransactionVO = contractTransactionVO;
    }

    /**
     * The account is parcelled with its own class, so a token account comes back as an
     * Erc20AccountVO.
     */
    public EthereumTransactionVO(Parcel in) {
        ethereumAccountVO = in.readParcelable(EthereumAccountVO.class.getClassLoader());
        toAddr = in.readString();
        amount = in.readString();
        gasPrice = in.readString();
        gasLimit = in.readString();
        transactionData = in.readString();
        desc = in.readString();
        // The contract is read last because writeToParcel writes it last; the null contract of a
        // coin transfer comes back as null.
        contractTransactionVO = in.readParcelable(ContractTransactionVO.class.getClassLoader());
    }

    public EthereumAccountVO getEthereumAccountVO() {
        return ethereumAccountVO;
    }

    public String getToAddr() {
        return toAddr;
    }

    public String getAmount() {
        return amount;
    }

    public String getGasPrice() {
        return gasPrice;
    }

    public String getGasLimit() {
        return gasLimit;
    }

    public String getTransactionData() {
        // Null when the object was built by the token-transfer constructor.
        return transactionData;
    }

    public String getDesc() {
        return desc;
    }

    public ContractTransactionVO getContractTransactionVO() {
        // Null when the object was built by the coin-transfer constructor.
        return contractTransactionVO;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the contract with the Parcel constructor; adding or moving a field
        // on one side only would shift every later read.
        dest.writeParcelable(ethereumAccountVO, flags);
        dest.writeString(toAddr);
        dest.writeString(amount);
        dest.writeString(gasPrice);
        dest.writeString(gasLimit);
        dest.writeString(transactionData);
        dest.writeString(desc);
        dest.writeParcelable(contractTransactionVO, flags);
    }
}
