/*
 * Shows a pull-to-refresh list of market prices with a header row, plus the name of the current
 * market source and the time of the last rate update. Rates come from the exchange rate manager.
 * The adapter rebuilds its sorted list when it is created, when the user picks a new source in a
 * single-choice dialog, and when a MarketExchangeRatesRefreshed event arrives on the event bus.
 * The fragment listens for that event only between onResume and onPause. A swipe only requests a
 * refresh, so the spinner stops when that event is delivered.
 */
package com.zenmebex.dcent.wallet.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.dialog.SingleChoiceDialog;
import com.zenmebex.dcent.wallet.event.MarketExchangeRatesRefreshed;
import com.zenmebex.dcent.wallet.exchange.MarketExchangeRate;
import com.zenmebex.dcent.wallet.exchange.MarketRate;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MarketPriceFragment extends Fragment implements SingleChoiceDialog.SingleChoiceDialogListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "com.zenmebex.dcent.wallet.activity.MarketPriceFragment";
    @BindView(R.id.tv_current_market) TextView tvCurrentMarket;// current market
    @BindView(R.id.tv_latest_time) TextView tvUpdatedTime;
    @BindView(R.id.rv_list) RecyclerView rvList;
    @BindView(R.id.srl_marketprice) SwipeRefreshLayout srlMarketprice;

    private SingleChoiceDialog mDialog;
    private MbwManager mMbwManager;
    private MarketPriceAdapter mAdapter;
    private SimpleDateFormat mUpdateTimeFormatter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMbwManager = MbwManager.getInstance(getActivity());
        mAdapter = new MarketPriceAdapter(getActivity());
        // The formatter uses the locale of the activity's configuration and is created here, so
        // onCreateView and the event handler share it.
        mUpdateTimeFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", getActivity().getResources().getConfiguration().locale);
    }

    @Override
    public void onResume() {
        // Subscribed only while resumed; refresh events sent while paused are missed, and the list
        // changes again only on the next event or source change.
        mMbwManager.getEventBus().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        mMbwManager.getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the refresh menu item; on this screen a refresh comes through the swipe layout's
        // onRefresh.
        MenuItem refresh = menu.findItem(R.id.miRefresh);
        refresh.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        View v = Preconditions.checkNotNull(inflater.inflate(R.layout.market_price_fragment, container, false));

        ButterKnife.bind(this, v);

        rvList.setHasFixedSize(true);
        // DividerItemDecoration.VERTICAL has the same value as LinearLayoutManager.VERTICAL, so
        // this gives a vertical, non-reversed list.
        rvList.setLayoutManager(new LinearLayoutManager(getActivity(), DividerItemDecoration.VERTICAL, false));
        rvList.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayout.VERTICAL));
        rvList.setAdapter(mAdapter);

        tvCurrentMarket.setText(mMbwManager.getExchangeRateManager().getCurrentMarketSourceName());

        // A zero time, as before any successful buildList, still gets formatted, but the text is
        // hidden while keeping its space until the refresh event shows it.
        long updatedTime = mAdapter.getUpdatedTime();
        tvUpdatedTime.setText(mUpdateTimeFormatter.format(updatedTime));
        if(updatedTime == 0) {
            tvUpdatedTime.setVisibility(View.INVISIBLE);
        }

        srlMarketprice.setOnRefreshListener(this);

        return v;
    }

    @OnClick(R.id.tv_current_market)
    public void OnCurrentMarketClick() {
        mDialog = new SingleChoiceDialog();
        mDialog.setTitle(getActivity().getString(R.string.market_price_live));
        // The dialog preselects the entry that matches the label's current text.
        mDialog.setData(getActivity(), R.array.market_source, tvCurrentMarket.getText().toString());
        mDialog.setListener(this);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        mDialog.show(ft, "marketprice");
    }

    @OnClick(R.id.tv_market_price_live)
    public void OnMarketPriceLiveClick() {
        // Same dialog as OnCurrentMarketClick, opened from the live-price label.
        mDialog = new SingleChoiceDialog();
        mDialog.setTitle(getActivity().getString(R.string.market_price_live));
        mDialog.setData(getActivity(), R.array.market_source, tvCurrentMarket.getText().toString());
        mDialog.setListener(this);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        mDialog.show(ft, "marketprice");
    }

    @Subscribe
    public void marketExchangeRatesRefreshed(MarketExchangeRatesRefreshed event) {
        // Rebuilding first makes getUpdatedTime return the new time; if the manager returned no
        // rates, the previous time is kept, and it may be 0.
        mAdapter.buildList();

        tvUpdatedTime.setText(mUpdateTimeFormatter.format(mAdapter.getUpdatedTime()));
        tvUpdatedTime.setVisibility(View.VISIBLE);

        // Stops the spinner started by a swipe; no other code in this fragment turns it off.
        srlMarketprice.setRefreshing(false);
    }

    @Override
    public void onSelected(SingleChoiceDialog dlg, String value) {
        // The choice is stored in the exchange rate manager before the list is rebuilt from that
        // manager.
        mMbwManager.getExchangeRateManager().setCurrentMarketSourceName(value);
        tvCurrentMarket.setText(value);
        mAdapter.buildList();
        // dismissAllowingStateLoss avoids an exception when the selection arrives after the
        // activity has saved its state.
        dlg.dismissAllowingStateLoss();
    }

    @Override
    public void onCanceled(SingleChoiceDialog dlg) {
        dlg.dismissAllowingStateLoss();
    }

    @Override
    public void onRefresh() {
        // Only starts the request; the results arrive through marketExchangeRatesRefreshed.
        mMbwManager.getExchangeRateManager().requestRefresh();
    }

    /**
     * Adapter with one header at position 0 followed by a row per rate, so the item index is the
     * adapter position minus one. Example: 3 rates give a count of 4, and position 2 shows
     * mItems.get(1).
     */
    private class MarketPriceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ROW = 1;

        private LayoutInflater mLayoutInflater;
        private List<MarketRate> mItems = new ArrayList<>();
        private NumberFormat mCurrencyFormat = DecimalFormat.getNumberInstance();
        /**
         * Two minimum fraction digits make a fraction of 0.05 print as 5.00% in an English locale.
         */
        private NumberFormat mPercentFormat = DecimalFormat.getPercentInstance(Locale.getDefault());
        private long mUpdatedTime;  // latest market data update time

        MarketPriceAdapter(Context context) {

            mPercentFormat.setMinimumFractionDigits(2);

            mLayoutInflater = LayoutInflater.from(context);

            buildList();
        }

        private void buildList() {

            mItems.clear();

            List<MarketExchangeRate> arrCoinRates = mMbwManager.getExchangeRateManager().getMarketExchangeRate();
            // On null the list stays empty, mUpdatedTime keeps its old value, and the change is
            // signalled.
            if (arrCoinRates == null) {
                notifyDataSetChanged();
                return;
            }

            for (MarketExchangeRate rate : arrCoinRates) {
                mItems.add(rate.getExchangeRate());
            }

            // Ordered by MarketRate's own compareTo.
            Collections.sort(mItems);

            mUpdatedTime = mMbwManager.getExchangeRateManager().getLatestMarketRatesTime();

            notifyDataSetChanged();
        }

        private long getUpdatedTime() {
            return mUpdatedTime;
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                View itemView = mLayoutInflater.inflate(R.layout.marker_price_header, parent, false);
                return new MarketPriceHeaderViewHolder(itemView);
            } else {
                View itemView = mLayoutInflater.inflate(R.layout.market_price_layout, parent, false);
                return new MarketPriceViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MarketPriceHeaderViewHolder) {
                return;
            }

            // The header holder returned above, so position is at least 1 here.
            MarketRate rate = mItems.get(position - 1);

            MarketPriceViewHolder holderList = (MarketPriceViewHolder) holder;
            View rowView = mLayoutInflater.inflate(R.layout.market_price_layout, null, false);
            rowView.setTag(rate);
            holderList.mIcon.setImageResource(rate.getImageResourceId());
            holderList.mTitle.setText(rate.coinRealName);
            holderList.mDesc.setText(rate.getCoinSummery());
            holderList.mPrice.setText(mCurrencyFormat.format(rate.price));
            // A positive change is shown in red, a negative one in blue, and a zero change in dark
            // gray.
            int color = rate.changePercent > 0 ? Color.RED : Color.BLUE;
            holderList.mChange.setTextColor(rate.changePercent == 0 ? Color.DKGRAY : color);
            // The percent formatter multiplies by 100, so dividing first treats changePercent as
            // already being a percentage.
            holderList.mChange.setText(mPercentFormat.format(rate.changePercent / 100));
        }

        @Override
        public long getItemId(int position) {
            // Uses the same one-position header offset as onBindViewHolder.
            return mItems.get(position - 1).coinName.hashCode();
        }

        @Override
        public int getItemCount() {
            return mItems.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_HEADER : TYPE_ROW;
        }

        private class MarketPriceHeaderViewHolder extends RecyclerView.ViewHolder {

            MarketPriceHeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

        private class MarketPriceViewHolder extends RecyclerView.ViewHolder {

            ImageView mIcon;
            TextView mTitle;
            TextView mDesc;
            TextView mPrice;
            TextView mChange;

            MarketPriceViewHolder(View view) {
                super(view);

                // The row layout must use the platform icon, title and summary ids alongside
                // tv_price and tv_change_percent.
                mIcon = view.findViewById(android.R.id.icon);
                mTitle = view.findViewById(android.R.id.title);
                mDesc = view.findViewById(android.R.id.summary);
                mPrice = view.findViewById(R.id.tv_price);
                mChange = view.findViewById(R.id.tv_change_percent);
            }
        }
    }
}
