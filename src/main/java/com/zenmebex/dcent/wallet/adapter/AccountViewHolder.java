/*
 * Holds the views of one account card, looked up by id once in the constructor so that
 * AccountListAdapter can fill them on each bind without searching again; the fields are public so
 * the adapter can set them directly.
 */
package com.zenmebex.dcent.wallet.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;

public class AccountViewHolder extends RecyclerView.ViewHolder {
    public TextView mTitle;
    public TextView mCoinValue;
    public CurrencyDisplay mFiatValue;
    public Button mSendButton;
    public Button mReceiveButton;

    public AccountViewHolder(View itemView) {
        super(itemView);
        mTitle = itemView.findViewById(R.id.tv_title);
        mCoinValue = itemView.findViewById(R.id.tv_coin_value);
        mFiatValue = itemView.findViewById(R.id.cd_fiat_value);
        mSendButton = itemView.findViewById(R.id.btn_send);
        mReceiveButton = itemView.findViewById(R.id.btn_receive);
    }
}
