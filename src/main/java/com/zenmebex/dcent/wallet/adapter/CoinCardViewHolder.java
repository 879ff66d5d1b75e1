/*
 * Holds the views of one coin card: the title bar with icon and name, the pager of account pages,
 * and its dot indicator. createViewHolder inflates item_coin_card without attaching it to the
 * parent, then binds the annotated fields through ButterKnife. The fields are package-private so
 * the binding and CoinCardAdapter can reach them.
 */
package com.zenmebex.dcent.wallet.adapter;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenmebex.dcent.wallet.R;

public class CoinCardViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.cv_coincard)
    CardView cvCoincard;
    @BindView(R.id.llCardTitle)
    LinearLayout llCardTitle;
    @BindView(R.id.ivCoinIcon)
    ImageView ivCoinIcon;
    @BindView(R.id.tvCoinName)
    TextView tvCoinName;
    @BindView(R.id.vpCoinAccounts)
    ViewPager vpCoinAccounts;
    @BindView(R.id.tlDots)
    TabLayout tlDots;

    /**
     * The constructor is package-private, so holders come from createViewHolder, which binds the
     * fields before returning.
     */
    CoinCardViewHolder(View itemView) {
        super(itemView);
    }

    public static CoinCardViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coin_card, parent, false);
        CoinCardViewHolder holder = new CoinCardViewHolder(view);
        ButterKnife.bind(holder, view);
        return holder;
    }
}
