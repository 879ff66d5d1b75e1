/*
 * Shows the wallet's total holdings as a half-ring pie chart with a per-coin legend, a list of
 * coin cards, and the device connection state, and refreshes them from event-bus messages.
 * onCreate obtains the shared MbwManager. onCreateView binds the views, sets up the card adapter
 * and calls initBalanceChart, which configures the chart and its single reusable data set and then
 * draws the first chart. refreshChartData sums each coin's fiat value across its accounts, orders
 * the non-zero coins into slices by descending value, sets the center text and legend, and reports
 * whether to draw them; otherwise drawZeroChart shows one placeholder slice. Event subscriptions
 * are active only between onResume and onPause, and most events rebuild both the cards and the
 * chart.
 */
package com.zenmebex.dcent.wallet.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.CurrencySwitcher;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.adapter.CoinCardAdapter;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.event.AccountAdded;
import com.zenmebex.dcent.wallet.event.BalanceChanged;
import com.zenmebex.dcent.wallet.event.DcentDongleAttached;
import com.zenmebex.dcent.wallet.event.DcentDongleChanged;
import com.zenmebex.dcent.wallet.event.DcentDongleDetached;
import com.zenmebex.dcent.wallet.event.ExchangeRatesRefreshed;
import com.zenmebex.dcent.wallet.event.SelectedCurrencyChanged;
import com.zenmebex.dcent.wallet.event.SettingChanged;
import com.zenmebex.dcent.wallet.network.Erc20AccountManager;
import com.zenmebex.dcent.wallet.network.EthereumAccountManager;
import com.zenmebex.dcent.wallet.network.RippleAccountManager;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;
import com.zenmebex.dcent.wallet.network.vo.EthereumAccountVO;
import com.zenmebex.dcent.wallet.network.vo.RippleAccountVO;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;
import com.gallelin.wapi.wallet.DcentAccountScanManager;
import com.gallelin.wapi.wallet.WalletAccount;
import com.gallelin.wapi.wallet.currency.CurrencyValue;
import com.gallelin.wapi.wallet.currency.ExactCurrencyValue;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class BalanceFragment extends Fragment {
    public static final String TAG = "BalanceFragment";

    @BindView(R.id.dcent_dongle_connect_message)
    TextView tvMsg;

    //=================for balance chart
    @BindView(R.id.tv_connection_state)
    TextView tvConnectionState;
    @BindView(R.id.cd_fiat_value)
    CurrencyDisplay cdFiatValue;
    @BindView(R.id.rv_accounts)
    RecyclerView rvAccounts;
    @BindView(R.id.tv_updated_time)
    TextView tvUpdatedTime;
    @BindView(R.id.coin_chart)
    PieChart pcBalanceChart;
    @BindView(R.id.tv_fiat_exchanger)
    TextView tvFiatExchanger;

    /**
     * Created once and then updated in place on every refresh rather than replaced.
     */
    private CoinCardAdapter mCoinCardAdapter;
    /**
     * mChartData and mChartDataSet are created once in initBalanceChart and attached to the chart.
     * Every redraw replaces only the values and colors of this same data set, so nothing may touch
     * them before initBalanceChart has run.
     */
    private PieData        mChartData;
    private PieDataSet     mChartDataSet;
    /**
     * Never reassigned in this class. While true, percentages and labels are not drawn on the
     * slices, and the custom legend shows each coin with its share instead.
     */
    private boolean        mUseChartLegend = true;
    private MbwManager     _mbwManager;
    /**
     * Formats the time of the last rate refresh as year/month/day hour:minute, using the device's
     * default locale.
     */
    private SimpleDateFormat mUpdateTimeFormatter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this._mbwManager = MbwManager.getInstance(getActivity());
        mUpdateTimeFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // checkNotNull throws NullPointerException if inflation returns null, instead of failing
        // later inside the binding.
        View view = Preconditions.checkNotNull(inflater.inflate(R.layout.new_balance_fragment, container, false));
        // Binding must happen before anything below reads the @BindView fields, including
        // initBalanceChart.
        ButterKnife.bind(this, view);

        rvAccounts.setHasFixedSize(true);
        rvAccounts.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter receives a callback that takes a title and shows a progress dialog with no
        // title, using that text as its message.
        mCoinCardAdapter = new CoinCardAdapter(getActivity(), getChildFragmentManager(),
                title -> ProgressDialog.show(getActivity(), null, title));
        rvAccounts.setAdapter(mCoinCardAdapter);

        // Must run before any other chart update, because it creates mChartDataSet and mChartData,
        // which all later redraws rely on. It also draws the first chart.
        initBalanceChart();
        tvFiatExchanger.setText(_mbwManager.getCurrencySwitcher().getExchangeRateManager().getCurrentExchangeSourceNameBy());
        updateDongleConnectionStatus();
        return view;
    }

    /**
     * Fills the chart with five fixed demo slices whose label text, including the percentages, is
     * literal and not computed from the values. The five colors apply to the entries in the same
     * order.
     */
    private void updateBalanceChartWithEmulator() {
        ArrayList<PieEntry> yVals = new ArrayList<>();

        //for emulator mode
        yVals.add(new PieEntry(5000, "BTC 70.3%", ContextCompat.getDrawable(getActivity(), R.drawable.ico_btc1)));
        yVals.add(new PieEntry(3000, "XRP 60.2%", ContextCompat.getDrawable(getActivity(), R.drawable.ico_ripple)));
        yVals.add(new PieEntry(2000, "MONA 34.0%", ContextCompat.getDrawable(getActivity(), R.drawable.ico_monacoin)));
        yVals.add(new PieEntry(1000, "EOS 14.1%", ContextCompat.getDrawable(getActivity(), R.drawable.ico_erc20)));
        yVals.add(new PieEntry(700, "ETH 5.3%", ContextCompat.getDrawable(getActivity(), R.drawable.ico_ethereum)));

        pcBalanceChart.setCenterText("Total Assets");
        cdFiatValue.setVisibility(View.VISIBLE);

        mChartDataSet.setValues(yVals);

        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.rgb(0xFC, 0x94, 0x38));
        colors.add(Color.rgb(0x37, 0x46, 0x49));
        colors.add(Color.rgb(0x1C, 0xB2, 0xB7));
        colors.add(Color.rgb(0x1C, 0x59, 0xC8));
        colors.add(Color.rgb(0x1C, 0xD2, 0x49));
        mChartDataSet.setColors(colors);
        pcBalanceChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
    }

    private void drawZeroChart() {
        // A single slice of value 1 gives the chart a full ring to draw when there are no
        // balances. It uses the UNKNOWN coin's icon and color.
        mChartDataSet.setValues(Collections.singletonList(new PieEntry(1, "", ContextCompat.getDrawable(getActivity(), CoinType.UNKNOWN.getIconResourceId()))));
        mChartDataSet.setColors(Collections.singletonList(ContextCompat.getColor(getActivity(), CoinType.UNKNOWN.getColorResourceId())));
        // A text size of 0 hides the slice value. This setting and the disabled legend are
        // restored by updateBalanceChart only after refreshChartData returns true.
        mChartData.setValueTextSize(0);
        pcBalanceChart.getLegend().setEnabled(false);
        pcBalanceChart.notifyDataSetChanged();
        pcBalanceChart.invalidate();
        // A zero-length animation makes the placeholder appear immediately.
        pcBalanceChart.animateY(0, Easing.EasingOption.EaseInOutQuad);
    }

    private boolean refreshChartData() {
        //sort by balance and adjust color.
        Map<PieEntry, Integer> slices = new TreeMap<>((o1, o2) -> {
            int byValue = Float.compare(o2.getValue(), o1.getValue());
            // Equal balances must not collapse two coins into one key.
            return byValue != 0 ? byValue : o1.getLabel().compareTo(o2.getLabel());
        });

        // Accumulates the fiat totals of coins whose total is non-zero. The center text shows it,
        // and each legend percentage is measured against it.
        BigDecimal totalAssets = BigDecimal.ZERO;
        CurrencySwitcher currencySwitcher = _mbwManager.getCurrencySwitcher();
        FragmentActivity context = getActivity();
        for (CoinType coinType : CoinType.availableValues()) {
            if (!coinType.equals(CoinType.UNKNOWN)) {
                BigDecimal coinAssets = BigDecimal.ZERO;
                switch (coinType) {
                    case BITCOIN:
                    case MONACOIN:
                        // Only the confirmed part of each account's balance counts here, converted
                        // to fiat through the currency switcher.
                        List<WalletAccount> accounts = _mbwManager.getWalletManager().getActiveAccounts(coinType.getBip44CoinTypeIndex());
                        for (WalletAccount account : accounts) {
                            coinAssets = coinAssets.add(
                                    currencySwitcher.getAsFiatValue(account.getCurrencyBasedBalance().confirmed).getValue());
                        }
                        break;
                    // Testnet coin types, and any type with no case here, leave coinAssets at
                    // zero, so they never get a slice or add to the total.
                    case BITCOIN_TESTNET:
                        _mbwManager.useTestnet();
                        break;
                    case ETHEREUM:
                    case RSK:
                        List<EthereumAccountVO> ethereumAccountList = EthereumAccountManager.getInstance(coinType).getAccountList();
                        for (EthereumAccountVO ethVO : ethereumAccountList) {
                            coinAssets = coinAssets.add(ethVO.getFiatValue(currencySwitcher));
                        }
                        break;
                    case ETHEREUM_KOVAN:
                    case RSK_TESTNET:
                        _mbwManager.useTestnet();
                        break;
                    case ERC20:
                    case RRC20:
                        List<Erc20AccountVO> erc20AccountList = Erc20AccountManager.getInstance(coinType).getAccountList();
                        for (Erc20AccountVO erc20VO : erc20AccountList) {
                            coinAssets = coinAssets.add(erc20VO.getFiatValue(currencySwitcher));
                        }
                        break;
                    case ERC20_KOVAN:
                    case RRC20_TESTNET:
                        _mbwManager.useTestnet();
                        break;
                    case RIPPLE:
                        List<RippleAccountVO> rippleAccountList = RippleAccountManager.getInstance(coinType).getAccountList();
                        for (RippleAccountVO rippleVO : rippleAccountList) {
                            coinAssets = coinAssets.add(rippleVO.getFiatValue(currencySwitcher));
                        }
                        break;
                    case RIPPLE_TESTNET:
                        _mbwManager.useTestnet();
                        break;
                }

                // compareTo is used rather than equals because BigDecimal.equals depends on scale.
                // With compareTo, a sum of 0.00 is still treated as zero and gets no slice.
                if (coinAssets.compareTo(BigDecimal.ZERO) != 0) {
                    totalAssets = totalAssets.add(coinAssets);
                    // Each slice carries the coin total as a float, the coin's current unit as its
                    // label, and its icon. The map value is the slice's color.
                    slices.put(new PieEntry(
                            coinAssets.floatValue(),
                            coinType.getCurrentUnit(),
                            ContextCompat.getDrawable(context, coinType.getIconResourceId())), ContextCompat.getColor(context, coinType.getColorResourceId()));
                }
            }
        }
        // The center text is refreshed even when the method goes on to draw the zero chart.
        refreshTotalAssets(totalAssets);

        // With no slices after at least one sync with the device, the placeholder is drawn and
        // false stops updateBalanceChart from restoring text size, legend and animation. If the
        // device was never synced, execution continues with an empty slice map and returns true.
        if (slices.size() == 0 && !_mbwManager.getDcentManager().isNeverSyncedWithDongle()) {
            drawZeroChart();
            return false;
        }

        if (mUseChartLegend) {
            Legend legend = pcBalanceChart.getLegend();
            List<LegendEntry> entries = new ArrayList<>();

            DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.0");

            for (Map.Entry<PieEntry, Integer> entry : slices.entrySet()) {
                // The share is worked out from the float values. For example, a slice of 250
                // against a total of 1000 gives 250 / 1000 * 100 = 25, formatted as "25.0",
                // producing the label "BTC 25.0%". When there are no slices this loop does not
                // run, so a zero total is never divided by.
                String ratio = decimalFormat.format(entry.getKey().getValue() / totalAssets.floatValue() * 100f);
                entries.add(new LegendEntry(
                        entry.getKey().getLabel() + " " + ratio + "%",
                        legend.getForm(),
                        legend.getFormSize(),
                        legend.getFormLineWidth(),
                        legend.getFormLineDashEffect(),
                        entry.getValue()
                ));
            }
            // setCustom makes the legend show exactly these entries, in descending order and with
            // colors matching the slices, instead of entries derived from the data set.
            legend.setCustom(entries);
        }
        // keySet and values of the same TreeMap iterate in the same sorted order, so each color
        // lines up with its slice.
        mChartDataSet.setValues(new ArrayList<>(slices.keySet()));
        mChartDataSet.setColors(new ArrayList<>(slices.values()));

        return true;
    }

    private void refreshTotalAssets(BigDecimal totalAssets) {
        String centerText;
        // Until the device has been synced, the center shows the no-accounts message and the fiat
        // display is left unchanged.
        if (_mbwManager.getDcentManager().isNeverSyncedWithDongle()) {
            //There are no accounts
            centerText = getActivity().getString(R.string.there_are_no_accounts);
        } else {
            CurrencySwitcher switcher = _mbwManager.getCurrencySwitcher();

            // totalAssets is already a fiat amount. It is wrapped as a value in the current fiat
            // currency and passed through the switcher, and the result is shown with zero decimals
            // in the center text and in cdFiatValue.
            CurrencyValue fiatValue = switcher.getAsFiatValue(ExactCurrencyValue.from(totalAssets, _mbwManager.getFiatCurrency()));
            String fiatValueStr = switcher.getFormattedFiatValue(fiatValue, false, switcher.getPrecision(0));
            String currencySymbol = switcher.getCurrentFiatCurrencySymbol();

            // The center text has two lines: the total-assets label, then the currency symbol and
            // the amount.
            centerText = getActivity().getString(R.string.total_assets) + "\n" + currencySymbol + " " + fiatValueStr;
            cdFiatValue.setValue(fiatValue);
        }
        pcBalanceChart.setCenterText(centerText);
    }

    private void updateBalanceChart() {
        updateBalanceChart(true);
    }

    private void updateBalanceChart(boolean withAnimation) {
        if (Dcent.isEmulator()) {
            updateBalanceChartWithEmulator();
        } else if (refreshChartData()) {
            mChartData.setValueTextSize(11f);
            pcBalanceChart.getLegend().setEnabled(mUseChartLegend);
            pcBalanceChart.notifyDataSetChanged();
            pcBalanceChart.invalidate();
            if (withAnimation) {
                pcBalanceChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
            }
        }
    }

    private void initBalanceChart() {
        // With the legend on, percent values, entry labels and slice values are all turned off, so
        // the legend carries that information instead.
        pcBalanceChart.setUsePercentValues(!mUseChartLegend);
        pcBalanceChart.getDescription().setEnabled(false);
        // The negative top offset, together with the 180-degree maximum and rotation angles below,
        // draws a half ring starting from the left and pulls it upward. The center text and legend
        // offsets move those up to match.
        pcBalanceChart.setExtraOffsets(5.f, -50f, 5.f, 5);

        pcBalanceChart.setDragDecelerationFrictionCoef(0.95f);

        pcBalanceChart.setDrawHoleEnabled(true);
        pcBalanceChart.setDrawEntryLabels(!mUseChartLegend);
        pcBalanceChart.setHoleColor(Color.TRANSPARENT);
        pcBalanceChart.setHoleRadius(70f);

        pcBalanceChart.setRotationEnabled(false);
        pcBalanceChart.setHighlightPerTapEnabled(true);
        pcBalanceChart.setMaxAngle(180.0f);
        pcBalanceChart.setRotationAngle(180.0f);

        pcBalanceChart.setCenterTextColor(Color.DKGRAY);
        pcBalanceChart.setCenterTextSize(20f);
        pcBalanceChart.setCenterTextOffset(0, -30);

        pcBalanceChart.setEntryLabelColor(Color.WHITE);
        //init data
        mChartDataSet = new PieDataSet(null, null);

        mChartDataSet.setDrawValues(!mUseChartLegend);

        mChartDataSet.setDrawIcons(false);

        mChartDataSet.setSliceSpace(3f);
        mChartDataSet.setIconsOffset(new MPPointF(0, 40));
        mChartDataSet.setSelectionShift(5f);

        mChartData = new PieData(mChartDataSet);
        mChartData.setValueFormatter(new PercentFormatter());
        mChartData.setValueTextSize(11f);
        mChartData.setValueTextColor(Color.WHITE);

        pcBalanceChart.setData(mChartData);
        // Clears any highlighted slice so the first draw starts unselected.
        pcBalanceChart.highlightValues(null);

        Legend legend = pcBalanceChart.getLegend();
        legend.setFormSize(10f);
        legend.setTextSize(12f);
        legend.setForm(Legend.LegendForm.CIRCLE);

        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.CENTER);
        legend.setYOffset(-30f);
        legend.setWordWrapEnabled(true);
        legend.setEnabled(mUseChartLegend);

        updateBalanceChart();
    }

    private void updateDongleConnectionStatus() {
        boolean connected = _mbwManager.getDcentManager().isConnected();
        String connectMessage = getActivity().getString(connected ? R.string.dongle_connected : R.string.dongle_not_connected);

        tvConnectionState.setText(connectMessage);
        tvConnectionState.setTextColor(connected ? Color.BLUE : Color.DKGRAY);
        // The connect prompt is hidden but keeps its space while the device is connected, and is
        // shown while it is not.
        tvMsg.setVisibility(connected ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause means no event updates arrive while the
        // fragment is not resumed.
        _mbwManager.getEventBus().register(this);

        // A refresh is requested only when the switcher has no exchange rate yet.
        if (_mbwManager.getCurrencySwitcher().getExchangeRatePrice() == null) {
            _mbwManager.getExchangeRateManager().requestRefresh();
        }

        // The fiat display is given the switcher and event bus on every resume, before its value
        // is used.
        cdFiatValue.setCurrencySwitcher(_mbwManager.getCurrencySwitcher());
        cdFiatValue.setEventBus(_mbwManager.getEventBus());
        super.onResume();
    }

    @Override
    public void onPause() {
        _mbwManager.getEventBus().unregister(this);
        super.onPause();
    }

    private void updateWholeUi() {
        // Events can arrive while the fragment is not attached to an activity. Returning early
        // avoids adapter and chart work that relies on getActivity.
        if (!isAdded()) {
            return;
        }

        // Rebuilds the card list before redrawing the chart. updateUi then refreshes the rebuilt
        // adapter and the connection status.
        mCoinCardAdapter.buildAdapter();
        updateBalanceChart();
        updateUi();
    }

    private void updateUi() {
        if (!isAdded()) {
            return;
        }
        mCoinCardAdapter.refreshAdapter();
        updateDongleConnectionStatus();
    }

    ///////////////////////////////////////// Events /////////////////////////////////////////

    @Subscribe
    public void onExchangeRateChange(ExchangeRatesRefreshed event) {
        // The shown time is the moment this event was handled, not a time carried by the event.
        tvUpdatedTime.setText(mUpdateTimeFormatter.format(new Date()));
        // The chart is redrawn without animation so that periodic rate refreshes do not replay the
        // sweep.
        updateBalanceChart(false);
        updateUi();
    }

    @Subscribe
    public void onSelectedCurrencyChange(SelectedCurrencyChanged event) {
        updateWholeUi();
    }

    @Subscribe
    public void dcentDongleUsbConnected(DcentDongleAttached event) {
        // Attach and detach events only update the connection text and prompt, leaving the
        // balances and chart as they are.
        updateDongleConnectionStatus();
    }

    @Subscribe
    public void dcentDongleUsbDisconnected(DcentDongleDetached event) {
        updateDongleConnectionStatus();
    }

    @Subscribe
    public void onAccountAdded(AccountAdded event) {
        updateWholeUi();
    }

    @Subscribe
    public void dcentDongleChanged(DcentDongleChanged event) {
        updateWholeUi();
    }

    @Subscribe
    public void balanceChanged(BalanceChanged event) {
        updateWholeUi();
    }

    @Subscribe
    public void settingChanged(SettingChanged event) {
        updateWholeUi();
    }

    @Subscribe
    public void onScanStateChanged(DcentAccountScanManager.OnScanStatusChanged event) {
        // Only the two completed-scan statuses trigger a full rebuild. Every other scan status is
        // ignored.
        switch (event.mScanStatus) {
            case ACCOUNT_SCAN_DONE:
            case FIRST_ACCOUNT_SCANNING_DONE:
                updateWholeUi();
                break;
            default:
                break;
        }
    }
}
