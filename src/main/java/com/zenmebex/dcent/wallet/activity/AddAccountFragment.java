/*
 * Lets the user pick a coin type and enter a label, then creates a matching account on a connected
 * Dcent device in the background. Picking a spinner item shows or hides the ERC20 sub-form run by
 * Erc20AddAccountController. Every label edit or sub-form change re-runs
 * changeSaveButtonEnableStatus. A save tap checks the device connection and any ongoing account
 * scan, and for Bitcoin-family coins whether the wallet allows another account, before starting
 * CreateDcentAccountTask. That task shows a progress dialog, adds the account on a worker thread,
 * scans addresses for Bitcoin-family coins, and pops the back stack when done.
 */
package com.zenmebex.dcent.wallet.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.adapter.CoinTypeAdapter;
import com.zenmebex.dcent.wallet.dialog.DcentProgressDialog;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.dongle.DcentManager;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;
import com.zenmebex.dcent.wallet.network.vo.Erc20TokenVO;
import com.zenmebex.dcent.wallet.util.AfterTextChangedTextWatcher;
import com.zenmebex.dcent.wallet.util.DCentCommonUtil;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.hdpath.HdKeyPath;
import com.gallelin.wapi.wallet.WalletManager;
import com.gallelin.wapi.wallet.bip44.Bip44AccountContext;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccount;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccountManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

public class AddAccountFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    @BindView(R.id.btn_save) Button btnSave;
    @BindView(R.id.et_label) EditText etLabel;
    @BindView(R.id.sp_cointype) Spinner spCoinType;

    private CoinTypeAdapter mAdapter;
    Erc20AddAccountController mErc20AccountController;

    /**
     * Static, so it keeps no reference to the fragment, and the save button is held weakly, so a
     * running task does not keep a closed screen's views in memory.
     */
    private static class CreateDcentAccountTask extends AsyncTask<String, Integer, Boolean> {

        private WeakReference<Button> mSaveButton;

        private CoinType mCoinType;

        private DcentManager mDcentManager;
        private Erc20AddAccountController mErc20Controller;

        private String mTitle;
        private String mMessage;
        private String mLabel;

        private FragmentManager mFragmentManager;
        private DcentProgressDialog mProgressDialog;

        /**
         * The title heads the progress dialog, the label is already trimmed by the caller, and the
         * message is the dialog's status text.
         */
        CreateDcentAccountTask(FragmentManager fragmentManager, DcentManager dcentManager,
                Erc20AddAccountController erc20Controller, Button saveButton, CoinType coinType,
                String title, String label, String message) {
            mFragmentManager = fragmentManager;
            mDcentManager = dcentManager;

            mSaveButton = new WeakReference<>(saveButton);
            mErc20Controller = erc20Controller;

            mCoinType = coinType;

            mTitle = title;
            mLabel = label;
            mMessage = message;
        }

        @Override
        protected void onPreExecute() {
            Button btn = mSaveButton.get();
            if (btn != null) {
                btn.setEnabled(false);
            }
            mProgressDialog = new DcentProgressDialog();
            mProgressDialog.setTitle(mTitle);
            mProgressDialog.showNow(mFragmentManager, "createaccountprogress");

            // Only these three coin types run scanAddress, which publishes step counts, so only
            // they get the address-scan dialog; the rest get an indeterminate spinner.
            if (mCoinType == CoinType.BITCOIN || mCoinType == CoinType.BITCOIN_TESTNET || mCoinType == CoinType.MONACOIN) {
                mProgressDialog.updateAddressScanMode(mMessage);
            }
            else {
                mProgressDialog.updateIndeterminateMode(mMessage);
            }
        }

        /**
         * Derives each address path as account path, then chain (0 external, 1 internal), then
         * index, asks the device for it and persists it to the wallet. Progress counts across both
         * lists: 20 external and 5 internal indices give a total of 25 and steps 1 to 25. A null
         * address or a testnet account returns from the external loop, skipping every internal
         * index, but in the internal loop it only ends that loop.
         */
        void scanAddress(Context context, Bip44DcentAccount account) {
            HdKeyPath path = account.getAccountPath();

            Bip44DcentAccountManager dcentAccountManager = account.getBip44DcentAccountManager();
            Bip44AccountContext accountContext = account.getBip44AccountContext();

            WalletManager walletManager = MbwManager.getInstance(context).getWalletManager();

            List<Integer> externalIndices = account.getExternalScanIndices();
            List<Integer> internalIndices = account.getInternalScanIndices();

            int sum = externalIndices.size() + internalIndices.size();
            int progress = 0;

            for (Integer external : externalIndices) {
                // Progress is published before the device call, so the dialog shows the step being
                // fetched.
                publishProgress(++progress, sum);

                HdKeyPath externalPath = path.getNonHardenedChild(0).getNonHardenedChild(external);

                final String address = mDcentManager.getAddress(externalPath);

                if (address == null) {
                    return;
                }

                if (account.isTestnet()) {
                    return;
                }

                // The last argument is false for chain 0 here and true for chain 1 in the internal
                // loop.
                walletManager.persistAddresses(dcentAccountManager, accountContext, external, Address.fromString(address), false);
            }

            for (Integer internal : internalIndices) {
                publishProgress(++progress, sum);

                HdKeyPath internalPath = path.getNonHardenedChild(1).getNonHardenedChild(internal);

                final String address = mDcentManager.getAddress(internalPath);

                if (address == null) {
                    break;
                }

                if (account.isTestnet()) {
                    break;
                }

                walletManager.persistAddresses(dcentAccountManager, accountContext, internal, Address.fromString(address), true);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the current step and values[1] the total, as passed to publishProgress
            // by scanAddress.
            if (mProgressDialog != null) {
                mProgressDialog.updateAddressScanStatus(values[0], values[1]);
            }
        }

        /**
         * Runs on a worker thread and picks the device call by coin type. Account-based coins go
         * through addAccounts, and token types through addErc20Account with a VO built from the
         * sub-form. Bitcoin-family coins fetch the account and scan it. Any other type yields
         * false.
         */
        @Override
        protected Boolean doInBackground(String... values) {
            switch (mCoinType) {
                case ETHEREUM:
                case ETHEREUM_KOVAN:
                case RIPPLE:
                case RIPPLE_TESTNET:
                case RSK:
                case RSK_TESTNET:
                    return mDcentManager.addAccounts(mCoinType, mLabel);
                case BITCOIN:
                case BITCOIN_TESTNET:
                case MONACOIN: {
                    Bip44DcentAccount account = mDcentManager.getDcentAccount(mCoinType.getBip44CoinType(), mLabel);

                    if (account == null) {
                        return false;
                    }

                    // The button is the only Context source here; if it has been collected,
                    // scanning is skipped but the result is still true because the account exists.
                    Button btn = mSaveButton.get();
                    if (btn != null) {
                        scanAddress(btn.getContext(), account);
                    }
                }
                return true;
                case ERC20:
                case ERC20_KOVAN:
                case RRC20:
                case RRC20_TESTNET:
                    return mDcentManager.addErc20Account(createErc20AccountVO(mCoinType, mLabel));
                default:
                    return false;
            }
        }

        /**
         * Runs on the UI thread whatever the result, closing the dialog and returning to the
         * previous screen when the back stack has an entry.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            Button btn = mSaveButton.get();
            if (btn != null) {
                btn.setEnabled(false);
            }

            // dismissAllowingStateLoss avoids the exception a plain dismiss raises if the activity
            // has already saved its state when the task finishes.
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;

            if (mFragmentManager != null && mFragmentManager.getBackStackEntryCount() > 0) {
                mFragmentManager.popBackStack();
            }
        }

        /**
         * Combines the Ethereum sync account chosen in the sub-form (dongle id, balance, address,
         * receiving path) with the chosen token (contract, name, symbol, decimals). The coin name
         * is the first 15 characters of the contract address. The token balance starts as "0" plus
         * a space plus the symbol, so symbol ABC gives "0 ABC".
         */
        private Erc20AccountVO createErc20AccountVO(CoinType coinType, String label) {

            SyncAccountVO syncAccountVO = mErc20Controller.getSelectEthSyncAccountVO();
            Erc20TokenVO tokenVO = mErc20Controller.getSelectErc20TokenVO();
            Erc20AccountVO erc20AccountVO = new Erc20AccountVO();
            erc20AccountVO.setDongleId(syncAccountVO.getDongleId());
            erc20AccountVO.setCoinGroup(coinType.getCoinGroup());
            erc20AccountVO.setCoinName(tokenVO.getTokenContractAddress().substring(0, 15));
            erc20AccountVO.setLabel(label);
            erc20AccountVO.setBalance(syncAccountVO.getBalance());
            erc20AccountVO.setReceivingAddressPath(syncAccountVO.getReceivingAddressPath());
            erc20AccountVO.setAddress(syncAccountVO.getAddress());
            erc20AccountVO.setContractAddress(tokenVO.getTokenContractAddress());
            erc20AccountVO.setTokenName(tokenVO.getTokenName());
            erc20AccountVO.setTokenSymbol(tokenVO.getSymbol());
            erc20AccountVO.setTokenBalance("0".concat(" ").concat(tokenVO.getSymbol()));
            erc20AccountVO.setDecimals(tokenVO.getDecimals());
            Log.d(getClass().getName(), "balance :" + erc20AccountVO.getBalance());
            Log.d(getClass().getName(), "token balance :" + erc20AccountVO.getTokenBalance());
            return erc20AccountVO;
        }
    }


    /**
     * Save is enabled only for a label that is non-empty after trimming, so "  " disables it. For
     * the four token types the sub-form must also report valid input.
     */
    private void changeSaveButtonEnableStatus() {
        boolean isValid = etLabel.getText().toString().trim().length() > 0;
        int coinTypeIndex = spCoinType.getSelectedItemPosition();
        CoinType coinType = mAdapter.getItem(coinTypeIndex);

        if (coinType == CoinType.ERC20 || coinType == CoinType.ERC20_KOVAN
                || coinType == CoinType.RRC20 || coinType == CoinType.RRC20_TESTNET) {
            isValid = isValid && mErc20AccountController.isValidInputValue();
        }
        btnSave.setEnabled(isValid);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the fragment to be attached to an AppCompatActivity; requireNonNull throws if
        // there is no activity yet.
        ActionBar actionBar = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_add_account);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Opts the fragment into options-menu callbacks.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.add_account_fragment, container, false);
        Preconditions.checkNotNull(rootView);
        ButterKnife.bind(this, rootView);

        // Built after binding because the controller works on views inside rootView; the delegate
        // lets it read the spinner's current coin type.
        mErc20AccountController = new Erc20AddAccountController(rootView, createErc20AccountDelegate());
        mAdapter = new CoinTypeAdapter(getActivity(), true);
        spCoinType.setAdapter(mAdapter);
        spCoinType.setOnItemSelectedListener(this);

        // Keeps an inserted chunk (null) only if the whole chunk matches the pattern; otherwise
        // returns "" and drops all of it, so a paste with one disallowed character inserts
        // nothing.
        InputFilter filter = (source, start, end, dest, dstart, dend) ->
                DCentCommonUtil.ALPHA_NUMBER_SPECIAL_CHAR_PATTERN.matcher(source).matches() ? null : "";

        // Labels are capped at Dcent.MAX_ACCOUNT_LABEL_LENGTH characters, and each edit reruns the save-button check.
        etLabel.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Dcent.MAX_ACCOUNT_LABEL_LENGTH), filter});
        etLabel.addTextChangedListener(new AfterTextChangedTextWatcher(s -> changeSaveButtonEnableStatus()));

        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        CoinType coinType = mAdapter.getItem(position);
        boolean isErc20Type = false;

        switch (coinType) {
            case ERC20:
            case ERC20_KOVAN:
            case RRC20:
            case RRC20_TESTNET:
                isErc20Type = true;
        }
        mErc20AccountController.setVisibility(isErc20Type ? View.VISIBLE : View.GONE);
        mErc20AccountController.resetSelectInfomation();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @OnClick(R.id.btn_save)
    public void onSaveButtonClick() {
        MbwManager mbwManager = MbwManager.getInstance(getActivity());
        DcentManager dcentManager = mbwManager.getDcentManager();
        if (!dcentManager.isConnected()) {
            Dcent.showConnectPleaseToast(getActivity());
            return;
        }

        if (dcentManager.isAccountScanning()) {
            Dcent.showToast(getActivity(), getString(R.string.add_account_not_allow_dongle_synchronizing));
            return;
        }

        CoinType coinType = (CoinType) spCoinType.getSelectedItem();

        switch (coinType) {
            case BITCOIN:
            case MONACOIN:
            case BITCOIN_TESTNET: {
                WalletManager walletManager = mbwManager.getWalletManager();

                // Bitcoin-family types need wallet permission for another BIP44 account; when
                // allowed, control falls through into the shared case below that starts the task.
                if (walletManager.canCreateAdditionalBip44DcentAccount(coinType.getBip44CoinTypeIndex()) == false) {
                    Dcent.showLongToast(getActivity(), String.format(getActivity().getString(R.string.unable_to_create_additional_account), coinType.getCoinName()));
                    return;
                }
            }
            // no break
            case RSK:
            case RSK_TESTNET:
            case ETHEREUM:
            case ETHEREUM_KOVAN:
            case ERC20:
            case ERC20_KOVAN:
            case RRC20:
            case RRC20_TESTNET:
            case RIPPLE:
            case RIPPLE_TESTNET: {
                // The dialog message joins coin name, trimmed label and the "adding" string with
                // spaces, so coin name X and label Main give "X Main " followed by that string.
                new CreateDcentAccountTask(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), dcentManager, mErc20AccountController, btnSave, coinType,
                        getActivity().getString(R.string.title_add_account), etLabel.getText().toString().trim(),
                        String.format("%s %s %s", coinType.getCoinName(), etLabel.getText().toString().trim(), getActivity().getString(R.string.adding))).execute();
            }
            break;
            default:
                // Reached for spinner types with no creation path; the coin name is appended to
                // the message with no separator.
                Dcent.showLongToast(getActivity(), getActivity().getString(R.string.not_yet_implemented_coin_type) +  coinType.getCoinName());
        }
    }

    /**
     * Bridges the controller to this fragment: it supplies the host activity, re-runs the
     * save-button check on sub-form changes, and reads the spinner's current coin type.
     */
    private Erc20AddAccountController.OnErc20AccountDelegate createErc20AccountDelegate() {
        return new Erc20AddAccountController.OnErc20AccountDelegate() {
            @Override
            public Activity getActivity() {
                return AddAccountFragment.this.getActivity();
            }

            @Override
            public void onChangeInputValue() {
                changeSaveButtonEnableStatus();
            }

            @Override
            public CoinType getCoinType() {
                return mAdapter.getItem(spCoinType.getSelectedItemPosition());
            }
        };
    }
}
