/*
 * Shows one account's coin balance and fiat value, with send and receive buttons, and passes each
 * user action to a delegate keyed by the account's position. newInstance stores the coin type and
 * position in the argument bundle, and onCreate reads them back. onCreateView inflates and binds
 * the layout. onActivityCreated then wires the currency display to MbwManager's shared switcher
 * and event bus, and asks the delegate for the balance and value. The delegate must be set before
 * onActivityCreated, or the views keep their layout defaults. The click handlers call the delegate
 * directly, so it must also be set before the user can tap.
 */
package com.zenmebex.dcent.wallet.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;
import com.zenmebex.dcent.wallet.util.DCentCommonUtil;
import com.gallelin.wapi.wallet.currency.CurrencyValue;

public class AccountItemFragment extends Fragment {
    private static final String TAG = "AccountItemFragment";

    /**
     * Argument keys shared by newInstance and onCreate; the bundle is restored when the framework
     * recreates the fragment, while the delegate field is not.
     */
    private static final String ARGS_ACCOUNT_ITEM_POSITION = "args_account_item_position";
    private static final String ARGS_ACCOUNT_COIN_TYPE = "args_account_coin_type";

    CoinType mCoinType;
    /**
     * Stays -1 only when the fragment has no arguments; otherwise onCreate replaces it with the
     * position given to newInstance.
     */
    int mAccountItemPos = -1;
    OnAccountItemFragmentDelegate mOnDelegate;

    @BindView(R.id.llAccount) LinearLayout llAccount;

    @BindView(R.id.tv_coin_value) TextView tv_coin_value;
    @BindView(R.id.cd_fiat_value) CurrencyDisplay cd_fiat_value;

    @BindView(R.id.btn_send) Button btn_send;
    @BindView(R.id.btn_receive) Button btn_receive;

    public interface OnAccountItemFragmentDelegate {
        String getBalance(int pos);
        CurrencyValue getCurrencyValue(int pos);

        void onClickAccount(int pos);
        void onClickSend(int pos);
        void onClickReceive(int pos);
    }

    /**
     * Factory that places the coin type and position in arguments rather than fields, so they
     * survive the fragment being rebuilt.
     */
    public static AccountItemFragment newInstance(CoinType coinType, int position) {
        AccountItemFragment instance = new AccountItemFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARGS_ACCOUNT_COIN_TYPE, coinType);
        args.putInt(ARGS_ACCOUNT_ITEM_POSITION, position);
        instance.setArguments(args);
        return instance;
    }

    public void setOnAccountItemFragmentDelegate(OnAccountItemFragmentDelegate delegate)
    {
        mOnDelegate = delegate;
    }

    public CoinType getCoinType() {
        return mCoinType;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            mCoinType = (CoinType) args.getSerializable(ARGS_ACCOUNT_COIN_TYPE);
            mAccountItemPos = args.getInt(ARGS_ACCOUNT_ITEM_POSITION);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_account_item, container, false);
        // Fills the @BindView fields and hooks the @OnClick methods through
        // AccountItemFragment_ViewBinding; the returned Unbinder is not kept.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs first so the fiat display already has its currency switcher and event bus when
        // bindAccountInfomation hands it a value.
        initializeCurrencyDisplay();
        bindAccountInfomation();
    }

    private void initializeCurrencyDisplay() {
        MbwManager mbwManager = MbwManager.getInstance(getContext().getApplicationContext());

        cd_fiat_value.setCurrencySwitcher(mbwManager.getCurrencySwitcher());
        cd_fiat_value.setEventBus(mbwManager.getEventBus());
    }

    private void bindAccountInfomation() {
        // Without a delegate there is no balance source, so the views keep their layout defaults.
        if (mOnDelegate == null)
        {
            return;
        }

        // The delegate returns the balance as a string for this position, and DCentCommonUtil
        // formats it with the coin type into styled text.
        tv_coin_value.setText(DCentCommonUtil.generateSpannableText(getActivity(), getCoinType(), mOnDelegate.getBalance(mAccountItemPos)));
        cd_fiat_value.setValue(mOnDelegate.getCurrencyValue(mAccountItemPos));
    }

    /**
     * The whole account row is clickable; the stored position tells the delegate which account was
     * tapped.
     */
    @OnClick(R.id.llAccount)
    public void onClickAccount(View v) {
        mOnDelegate.onClickAccount(mAccountItemPos);
    }

    @OnClick(R.id.btn_send)
    public void onClickSend(View v) {
        mOnDelegate.onClickSend(mAccountItemPos);
    }

    @OnClick(R.id.btn_receive)
    public void onClickReceive(View v) {
        mOnDelegate.onClickReceive(mAccountItemPos);
    }
}
