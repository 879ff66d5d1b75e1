/*
 * A dialog-style screen that lets the user pick a destination address from the account's recent
 * transactions or from a per-coin address book, and add or delete address book entries. Which
 * screen is active is not kept in a field: it is read back from the visibility and text of the
 * confirm/add button through isModeAddressBookList and isModeAddNewAddress, so the click handlers
 * and the spinner callback must set that button consistently. Tapping a row returns its address in
 * an "address" extra with RESULT_OK and finishes, except in setting mode. Scanning and pasting
 * fill the new-address field, and two text watchers enable confirm only for a valid address plus a
 * non-empty label.
 */
package com.zenmebex.dcent.wallet.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.CoinAddress;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.StringHandleConfig;
import com.zenmebex.dcent.wallet.adapter.CoinTypeAdapter;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.dao.TransactionAddressDAO;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.network.vo.TransactionVO;
import com.zenmebex.dcent.wallet.persistence.DcentMetadataStorage;
import com.zenmebex.dcent.wallet.util.AfterTextChangedTextWatcher;
import com.zenmebex.dcent.wallet.util.BitcoinUriWithAddress;
import com.zenmebex.dcent.wallet.util.Utils;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.EthereumAddress;
import com.mrd.bitlib.model.NetworkParameters;
import com.gallelin.wapi.model.TransactionDetails;
import com.gallelin.wapi.model.TransactionSummary;
import com.gallelin.wapi.wallet.WalletAccount;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class AddressbookActivity extends DcentTranslucentPortraitActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Request codes that tell the permission callback and the scan result apart from other
     * callbacks.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;
    private static final int SCAN_RESULT_CODE = 2;


    private MbwManager _mbwManager;

    private DcentMetadataStorage _storage;

    /**
     * Wallet account whose history is listed; when null, loadTransactionList falls back to
     * mSyncAccount.
     */
    private WalletAccount mAccount;

    private SyncAccountVO mSyncAccount;
    @BindView(R.id.lv_transaciton_history)
    ListView lvTransactionHistory;
    @BindView(R.id.tv_empty_list)
    TextView tvEmptyList;
    @BindView(R.id.btn_address_book)
    Button btnAddressbook;
    @BindView(R.id.btn_recent_transaction)
    Button btnRecentTransaction;
    @BindView(R.id.btn_camera)
    ImageButton btnCamera;
    @BindView(R.id.btn_paste)
    ImageButton btnPaste;
    @BindView(R.id.btn_cancel)
    Button btnCancel;
    @BindView(R.id.btn_confirm_or_add_new)
    Button btnConfirmOrAddNew;
    @BindView(R.id.cl_add_new)
    ConstraintLayout clAddNew;
    @BindView(R.id.sp_cointype)
    AppCompatSpinner spCoinType;

    @BindView(R.id.et_dest_address)
    EditText edtAddress;
    @BindView(R.id.et_desc)
    EditText edtDescription;

    /**
     * Readiness flags set by the address and label watchers and combined in updateConfirmButton.
     */
    private boolean mReadyAddress;
    private boolean mReadyLabel;

    /**
     * Set only from the spinner selection callback; used to pick the clipboard network and to
     * validate typed addresses.
     */
    private CoinType mSelectedCoinType;
    private CoinTypeAdapter mAdapter;

    /**
     * Read from the "settingmode" extra; in this mode rows return nothing and the
     * recent-transactions tab is hidden.
     */
    private boolean mSettingmode = false;

    /**
     * Hiding the confirm and cancel buttons makes both mode checks false, so later spinner changes
     * reload transactions.
     */
    @OnClick(R.id.btn_recent_transaction)
    void OnRecentTransactionButtonClick() {
        btnRecentTransaction.setSelected(true);
        btnAddressbook.setSelected(false);
        btnCancel.setVisibility(View.GONE);
        btnConfirmOrAddNew.setVisibility(View.GONE);
        clAddNew.setVisibility(View.INVISIBLE);
        loadTransactionList();
    }

    /**
     * Showing the button with the "add new" text is what puts the screen into address book list
     * mode.
     */
    @OnClick(R.id.btn_address_book)
    void OnAddressbookButtonClick() {
        btnRecentTransaction.setSelected(false);
        btnAddressbook.setSelected(true);
        btnCancel.setVisibility(View.VISIBLE);
        btnConfirmOrAddNew.setVisibility(View.VISIBLE);
        btnConfirmOrAddNew.setEnabled(true);
        btnConfirmOrAddNew.setText(R.string.addressbook_button_add_new);
        clAddNew.setVisibility(View.INVISIBLE);
        loadAddressbookList();
    }

    /**
     * Two-step button: in list mode it opens the empty form and shows "confirm" disabled until the
     * watchers enable it; in form mode it saves the entry and returns to the list.
     */
    @OnClick(R.id.btn_confirm_or_add_new)
    void OnConfirmOrAddNewButtonClick() {
        if (isModeAddressBookList()) {
            clAddNew.setVisibility(View.VISIBLE);
            lvTransactionHistory.setVisibility(View.GONE);
            btnConfirmOrAddNew.setText(R.string.addressbook_button_confirm);
            btnConfirmOrAddNew.setEnabled(false);
        } else {
            CoinType coinType = (CoinType) spCoinType.getSelectedItem();
            clAddNew.setVisibility(View.INVISIBLE);
            lvTransactionHistory.setVisibility(View.VISIBLE);
            btnConfirmOrAddNew.setText(R.string.addressbook_button_add_new);

            // The entry is keyed by the spinner's item id and the coin's testnet flag, the same
            // pair AddressbookAdapter reads, so the new adapter built next shows it.
            _storage.storeAddressbookEntry(edtAddress.getText().toString(), edtDescription.getText().toString(), spCoinType.getSelectedItemId(), coinType.isTestnet());
            lvTransactionHistory.setAdapter(new AddressbookAdapter());
            lvTransactionHistory.invalidateViews();
            clearAddNewAddressFields();
        }
    }

    /**
     * Clearing the fields fires both watchers with empty text, which sets both ready flags false
     * and disables the button.
     */
    private void clearAddNewAddressFields() {
        edtAddress.getText().clear();
        edtDescription.getText().clear();
        // Must follow the clears: the button now reads "add new" again and has to stay usable
        // despite the watchers having just disabled it.
        btnConfirmOrAddNew.setEnabled(true);
    }


    /**
     * From the list, cancel closes the screen; from the form, it returns to the list without
     * saving.
     */
    @OnClick(R.id.btn_cancel)
    void OnCancelButtonClick() {
        if (isModeAddressBookList()) {
            finish();
        } else {
            clAddNew.setVisibility(View.INVISIBLE);
            lvTransactionHistory.setVisibility(View.VISIBLE);
            btnConfirmOrAddNew.setText(R.string.addressbook_button_add_new);

            lvTransactionHistory.setAdapter(new AddressbookAdapter());
            lvTransactionHistory.invalidateViews();
            clearAddNewAddressFields();
        }
    }

    @OnClick(R.id.btn_camera)
    void onClickCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // The rationale toast is only extra information. Permission is requested either way.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Toast.makeText(this, R.string.need_camera_permission, Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
        } else {
            runScan();
        }
    }

    @OnClick(R.id.btn_paste)
    void onClickPaste() {
        // Nothing is changed when the clipboard holds no address usable for the selected coin.
        BitcoinUriWithAddress bid = getUriFromClipboard();
        if (bid != null) {
            edtAddress.setText(bid.address.toString());
        }
    }

    /**
     * Returns null for an empty clipboard or text that parses neither way. Purely alphanumeric
     * text is tried as a bare address; text with any other character, such as a colon or question
     * mark, is parsed as a payment URI. Both use the network of the selected coin's BIP44 index.
     */
    private BitcoinUriWithAddress getUriFromClipboard() {
        String clipboardString = Utils.getClipboardString(this);
        if (clipboardString.length() == 0) {
            return null;
        }
        String str = clipboardString.trim();
        NetworkParameters networkParameters = NetworkParameters.getNetwork(mSelectedCoinType.getBip44CoinTypeIndex());
        if (str.matches("[a-zA-Z0-9]*")) {
            Address result = Address.fromString(str, networkParameters);
            if (result == null) {
                return null;
            }
            return new BitcoinUriWithAddress(result, null, null);
        } else {
            com.google.common.base.Optional<BitcoinUriWithAddress> uri = BitcoinUriWithAddress.parseWithAddress(str, networkParameters);
            if (uri.isPresent()) {
                return uri.get();
            } else {
                return null;
            }
        }
    }

    /**
     * Reads the mode from the UI: a visible button whose text equals the localized "add new"
     * string.
     */
    private boolean isModeAddressBookList() {
        return btnConfirmOrAddNew.getVisibility() == View.VISIBLE && btnConfirmOrAddNew.getText().toString().equals(getString(R.string.addressbook_button_add_new));
    }

    /**
     * Same check against the localized "confirm" string, which only the add form shows.
     */
    private boolean isModeAddNewAddress() {
        return btnConfirmOrAddNew.getVisibility() == View.VISIBLE && btnConfirmOrAddNew.getText().toString().equals(getString(R.string.addressbook_button_confirm));
    }

    /**
     * Reapplies the current mode to the new coin: reloads the list, revalidates the typed address,
     * or reloads transactions.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mSelectedCoinType = mAdapter.getItem(position);
        if (isModeAddressBookList()) {
            loadAddressbookList();
        } else if (isModeAddNewAddress()) {
            // Calling the watcher directly revalidates the current text and recolors it without
            // waiting for an edit.
            addressWatcher.afterTextChanged(edtAddress.getText());
        } else {
            loadTransactionList();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // dim behind dialog
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity behind this window to 75 percent.
        lp.dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);

        setContentView(R.layout.addressbook_activity);

        _mbwManager = MbwManager.getInstance(this);
        _storage = _mbwManager.getDcentManager().getStorage();

        // Must follow setContentView, since binding looks the annotated views up in the inflated
        // layout.
        ButterKnife.bind(this);

        btnRecentTransaction.setSelected(true);
        btnAddressbook.setSelected(false);
        lvTransactionHistory.setEmptyView(tvEmptyList);

        // Kept so loadTransactionList can remove it from the list view.
        mAddressbookHeaderView = getLayoutInflater().inflate(R.layout.addressbook_label_header, null, false);
        edtAddress.addTextChangedListener(addressWatcher);
        // Any non-empty label counts as ready; only the address is validated.
        edtDescription.addTextChangedListener(new AfterTextChangedTextWatcher((e) -> {
            if (e.length() == 0) {
                mReadyLabel = false;
                updateConfirmButton();
            } else {
                mReadyLabel = true;
                updateConfirmButton();
            }
        }));

        // Setting mode uses the first wallet and dongle accounts; otherwise the caller passes an
        // "accountid" UUID and a parcelable "account".
        mSettingmode = getIntent().getBooleanExtra("settingmode", false);
        if(mSettingmode){
            mAccount = _mbwManager.getWalletManager().getFirstAccount();
            mSyncAccount = DongleAccountDAO.getFirstAccount(_mbwManager.getDcentManager());
        }else{
            UUID accountId = (UUID) getIntent().getSerializableExtra("accountid");
            mAccount = _mbwManager.getWalletManager().getAccount(accountId);
            mSyncAccount = getIntent().getParcelableExtra("account");
        }

        mAdapter = new CoinTypeAdapter(this);
        spCoinType.setAdapter(mAdapter);
        spCoinType.setOnItemSelectedListener(this);

        // Preselects the account's coin type, wallet account first; with neither account the first
        // coin is used.
        int selectIndex = 0;
        if (mAccount != null) {
            selectIndex = mAdapter.getItemIndex(CoinType.getCoinType(mAccount.getBip44CoinType()));
        } else if (mSyncAccount != null) {
            selectIndex = mAdapter.getItemIndex(mSyncAccount.getCoinType());
        }
        spCoinType.setSelection(selectIndex);

        // Setting mode offers only the address book; otherwise the coin is locked to the account
        // and recent transactions are shown first.
        if(mSettingmode){
            btnRecentTransaction.setEnabled(false);
            btnRecentTransaction.setVisibility(View.GONE);
            this.OnAddressbookButtonClick();
        }else{
            spCoinType.setEnabled(false);
            this.loadTransactionList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty result array, as for a cancelled request, is treated as a rejection.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runScan();
            } else {
                Toast.makeText(this, R.string.camera_permission_rejected, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A non-OK scan shows any "error" message from the scanner and leaves the fields
        // untouched.
        if (requestCode == SCAN_RESULT_CODE) {
            if (resultCode != RESULT_OK) {
                if (intent != null) {
                    String error = intent.getStringExtra("error");
                    if (error != null) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            StringHandlerActivity.ResultType type = (StringHandlerActivity.ResultType) intent.getSerializableExtra("type");
            if (type == StringHandlerActivity.ResultType.ADDRESS) {
                Address address = StringHandlerActivity.getAddress(intent);
                // Ethereum addresses are written via getAddress; other addresses use toString.
                if (address instanceof EthereumAddress) {
                    edtAddress.setText(((EthereumAddress) address).getAddress());
                } else {
                    edtAddress.setText(StringHandlerActivity.getAddress(intent).toString());
                }
            } else if (type == StringHandlerActivity.ResultType.URI_WITH_ADDRESS) {
                // A URI fills both the address and, from its label, the description.
                BitcoinUriWithAddress uri = StringHandlerActivity.getUriWithAddress(intent);
                edtAddress.setText(uri.address.toString());
                edtDescription.setText(uri.label);
            } else {
                throw new IllegalStateException("Unexpected result type from scan: " + type.toString());
            }
        } else {

            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * For a wallet account, loads the first 20 summaries, sorts them by their natural order and
     * reverses that, then wraps them in the paging adapter. For a sync account, the adapter fills
     * itself from the DAO. With neither account the list is left as it was. The background colors
     * mark the active tab.
     */
    private void loadTransactionList() {
        if(mAccount != null){
            // Offset 0 and count 20 match chunkSize, so the paging adapter's first extra fetch
            // starts at offset 20.
            List<TransactionSummary> history = mAccount.getTransactionHistory(0, 20);
            Collections.sort(history);
            Collections.reverse(history);
            com.zenmebex.dcent.wallet.activity.AddressbookActivity.TransactionAddressAdapter transactionHistoryAdapter = new com.zenmebex.dcent.wallet.activity.AddressbookActivity.TransactionAddressAdapter(this, history);

            // The header is removed so it cannot appear above transaction rows.
            lvTransactionHistory.removeHeaderView(mAddressbookHeaderView);
            lvTransactionHistory.setAdapter(transactionHistoryAdapter);
            lvTransactionHistory.invalidateViews();
        }else if(mSyncAccount != null){
            AddressbookActivity.TransactionHistoryAdapter arrayAdapter = new AddressbookActivity.TransactionHistoryAdapter(getApplicationContext(), mSyncAccount);
            lvTransactionHistory.setAdapter(arrayAdapter);
            lvTransactionHistory.invalidateViews();
        }
        btnCancel.setVisibility(View.GONE);
        btnConfirmOrAddNew.setVisibility(View.GONE);
        btnAddressbook.setBackgroundColor(getResources().getColor(R.color.lightgrey));
        btnRecentTransaction.setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * A fresh adapter reads storage for the spinner's current coin each time.
     */
    private void loadAddressbookList() {
        lvTransactionHistory.setAdapter(new AddressbookAdapter());
        lvTransactionHistory.invalidateViews();
        btnCancel.setVisibility(View.VISIBLE);
        btnConfirmOrAddNew.setVisibility(View.VISIBLE);
        btnAddressbook.setBackgroundColor(getResources().getColor(R.color.white));
        btnRecentTransaction.setBackgroundColor(getResources().getColor(R.color.lightgrey));
    }

    private void runScan() {
        // The result arrives in onActivityResult under SCAN_RESULT_CODE.
        ScanActivity.callMe(this, SCAN_RESULT_CODE, StringHandleConfig.returnAllCoinAddressOrUri());
    }

    private android.view.View mAddressbookHeaderView;

    private boolean isValidAddress(String address) {
        return CoinAddress.isValid(address, mSelectedCoinType);
    }

    /**
     * Empty text only clears readiness and keeps the text color; other text is validated against
     * mSelectedCoinType and turns red when invalid.
     */
    private TextWatcher addressWatcher = new AfterTextChangedTextWatcher((e) -> {
        if (e.length() == 0) {
            mReadyAddress = false;
            updateConfirmButton();
        } else {
            mReadyAddress = isValidAddress(e);
            int color = mReadyAddress ? ContextCompat.getColor(this, R.color.destination_address) : Color.RED;
            edtAddress.setTextColor(color);
            updateConfirmButton();
        }
    });

    private void updateConfirmButton() {
        // Confirm needs both a valid address and a non-empty label.
        btnConfirmOrAddNew.setEnabled(mReadyAddress && mReadyLabel);
    }

    /**
     * Pages further history into the list. cacheInBackground fetches the next chunk into _toAdd
     * and appendCachedData moves it into the wrapped array adapter; the lock guards _toAdd between
     * the two, which can run on different threads.
     */
    private class TransactionAddressAdapter extends EndlessAdapter {
        private final Object _toAddLock = new Object();
        private List<TransactionSummary> _toAdd = new ArrayList<TransactionSummary>();
        private int lastOffset = 0;
        private int chunkSize = 20;

        private TransactionAddressAdapter(Context context, List<TransactionSummary> history) {
            super(new TransactionAddressArrayAdapter(context, history));
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_history_fetching, null);
        }

        @Override
        protected boolean cacheInBackground() {
            synchronized (_toAddLock) {
                // fetch the next chunk of transaction summaries
                lastOffset += chunkSize;
                _toAdd = mAccount.getTransactionHistory(lastOffset, chunkSize);
            }
            // and return if we probably have more
            return _toAdd.size() == chunkSize;
        }

        @Override
        protected void appendCachedData() {
            synchronized (_toAddLock) {
                // add all the pre-fetched data
                TransactionAddressArrayAdapter me = (TransactionAddressArrayAdapter) getWrappedAdapter();
                for (TransactionSummary item : _toAdd) {
                    me.add(item);
                }
                // and clear it to make room for next
                _toAdd.clear();
            }
        }
    }

    /**
     * Renders wallet transaction rows with direction, counterparty address, stored label, date and
     * time, and returns the address on tap.
     */
    private class TransactionAddressArrayAdapter extends ArrayAdapter<TransactionSummary> {
        private SimpleDateFormat _transactionDateFormat;
        private SimpleDateFormat _transactionTimeFormat;

        public TransactionAddressArrayAdapter(@NonNull Context context, @NonNull List<TransactionSummary> objects) {
            super(context, R.layout.transaction_row, objects);
            // Both formats use the locale of the context's configuration.
            _transactionDateFormat = new SimpleDateFormat("yyyy.MM.dd", context.getResources().getConfiguration().locale);
            _transactionTimeFormat = new SimpleDateFormat("HH:mm:ss", context.getResources().getConfiguration().locale);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View row = null;
            if (convertView == null) {
                row = Preconditions.checkNotNull(((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.transaction_address_row, parent, false));
            } else {
                row = convertView;
            }
            TransactionSummary item = getItem(position);
            TextView tvSendOrReceive = row.findViewById(R.id.tv_send_or_receive);

            TextView tvLabel = row.findViewById(R.id.tv_label);
            TextView tvAddress = row.findViewById(R.id.tv_address);

            // Details are fetched per row by txid to find the counterparty address.
            TransactionDetails details = mAccount.getTransactionDetails(item.txid);
            int sendOrReceiveTextColorId;
            // For an outgoing transaction, the address shown is the first output the account does
            // not own internally; if every output is internal, the first output is used. For an
            // incoming one, it is the first input's address.
            if (!item.isIncoming) {
                sendOrReceiveTextColorId = getContext().getResources().getColor(R.color.send);
                tvSendOrReceive.setText(R.string.transaction_status_send);
                TransactionDetails.Item target = null;
                for (TransactionDetails.Item out : details.outputs) {
                    if (!mAccount.isOwnInternalAddress(out.address)) {
                        target = out;
                        break;
                    }
                }
                if (target == null) {
                    target = details.outputs[0];
                }
                tvAddress.setText(target.address.toString());
            } else {
                sendOrReceiveTextColorId = getContext().getResources().getColor(R.color.receive);
                tvSendOrReceive.setText(R.string.transaction_status_receive);
                tvAddress.setText(details.inputs[0].address.toString());
            }
            tvSendOrReceive.setTextColor(sendOrReceiveTextColorId);
            // The label is looked up by the displayed address and the account's testnet flag, so
            // it matches entries saved in the address book.
            tvLabel.setText(_storage.getLabelByAddress(tvAddress.getText().toString(), mAccount.isTestnet()));

            // Receiving time into date / time.
            Date createTime = new Date(item.time * 1000L);

            TextView tvDate = row.findViewById(R.id.tv_date);
            TextView tvTime = row.findViewById(R.id.tv_time);

            // Reset to visible because a recycled row may have hidden its date.
            tvDate.setVisibility(View.VISIBLE);
            tvDate.setText(_transactionDateFormat.format(createTime));
            tvTime.setText(_transactionTimeFormat.format(createTime));

            // Show the date only when it differs from the previous row.
            if (position > 0) {
                TransactionSummary previousItem = getItem(position - 1);
                Date prevDate = new Date(previousItem.time * 1000L);
                String currentDateStr = _transactionDateFormat.format(createTime);
                String prevDateStr = _transactionDateFormat.format(prevDate);
                if (currentDateStr.equals(prevDateStr)) {
                    tvDate.setVisibility(View.GONE);
                } else {
                    tvDate.setVisibility(View.VISIBLE);
                }
            }

            row.setTag(item);
            // The click returns the displayed counterparty address, not the transaction.
            row.setOnClickListener((v) -> {
                if(!mSettingmode){
                    Intent intent = new Intent();
                    intent.putExtra("address", tvAddress.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            return row;
        }
    }

    private class AddressbookItem {
        public String mAddress;
        public String mLabel;

        AddressbookItem(String address, String label) {
            mAddress = address;
            mLabel = label;
        }
    }


    /**
     * Lists a sync account's transactions. It starts empty and is filled when the DAO callback
     * delivers the list; rows reuse a ButterKnife ViewHolder kept as the view's tag.
     */
    class TransactionHistoryAdapter extends ArrayAdapter<TransactionVO> {
        private SyncAccountVO mAccountVO;
        private SimpleDateFormat sdfDate;
        private SimpleDateFormat sdfTime;
        /**
         * One Date reused by every parseDateFormat call, which mutates it before formatting.
         */
        private Date date;

        private TransactionHistoryAdapter(@NonNull Context context, SyncAccountVO account) {
            super(context, R.layout.addressbook_row);
            this.mAccountVO = account;
            sdfDate = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
            sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            date = new Date();

            loadHistory();
        }

        private void loadHistory() {
            // The callback appends everything it gets and notifies the list, so the rows appear
            // only after retrieval completes.
            TransactionAddressDAO.getInstance().retrieveTransactionVOList(mAccountVO.getCoinGroup(), mAccountVO.getCoinName(), mAccountVO.getAddress(), (list) -> {
                this.addAll(list);
                this.notifyDataSetChanged();
            });
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            TransactionVO row = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.addressbook_row, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }
            boolean addSeparatorDate = false;
            ViewHolder holder = (ViewHolder) convertView.getTag();

            long createTime = row.getDate();

            // Show the date only when it differs from the previous row.
            String currentDateStr = parseDateFormat(sdfDate, createTime);
            // A row gets a date header when its day string differs from the previous row's; row 0
            // always gets one.
            if (getCount() > 1 && position > 0) {
                TransactionVO previousItem = getItem(position - 1);
                String prevDateStr = parseDateFormat(sdfDate, previousItem.getDate());

                addSeparatorDate = !currentDateStr.equals(prevDateStr);
            } else if (position == 0) {
                addSeparatorDate = true;
            }

            if (addSeparatorDate) {
                holder.tv_date.setText(currentDateStr);
                holder.tv_date.setVisibility(View.VISIBLE);
            } else {
                holder.tv_date.setVisibility(View.GONE);
            }
            String timeStr = parseDateFormat(sdfTime, createTime);
            holder.tv_time.setText(timeStr);

            int transactionTextColor = R.color.self;
            String toAddress = row.getToAddress();
            String fromAddress = row.getFromAddress();
            // Direction is classified by comparing addresses case-insensitively. Equal from and to
            // means a self transfer; a to address equal to the account's means receive, showing
            // the sender; anything else means send, showing the recipient.
            if (toAddress.equalsIgnoreCase(fromAddress)) {
                transactionTextColor = R.color.self;
                holder.tv_send_or_receive.setText(R.string.transaction_status_self);
                holder.tv_address.setText(toAddress);
            } else if (mAccountVO.getAddress().equalsIgnoreCase(toAddress)) {
                holder.tv_send_or_receive.setText(R.string.transaction_status_receive);
                holder.tv_address.setText(fromAddress);
                transactionTextColor = R.color.receive;
            } else {
                transactionTextColor = R.color.send;
                holder.tv_send_or_receive.setText(R.string.transaction_status_send);
                holder.tv_address.setText(toAddress);
            }
            holder.tv_send_or_receive.setTextColor(ContextCompat.getColor(convertView.getContext(), transactionTextColor));

            convertView.setOnClickListener((v) -> {
                if(!mSettingmode){
                    Intent intent = new Intent();
                    intent.putExtra("address", holder.tv_address.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            // These rows never show a label.
            holder.tv_label.setVisibility(View.GONE);

            return convertView;
        }

        /**
         * Formats millis through the shared Date instance.
         */
        private String parseDateFormat(SimpleDateFormat sdf, long millis) {
            date.setTime(millis);
            return sdf.format(date);
        }

        /**
         * Row view cache; the generated binding fills these fields from the row passed to the
         * constructor.
         */
        class ViewHolder {
            @BindView(R.id.tv_date)
            TextView tv_date;
            @BindView(R.id.cl_row)
            ConstraintLayout cl_row;
            @BindView(R.id.tv_send_or_receive)
            TextView tv_send_or_receive;
            @BindView(R.id.tv_time)
            TextView tv_time;
            @BindView(R.id.tv_address)
            TextView tv_address;
            @BindView(R.id.tv_label)
            TextView tv_label;

            ViewHolder(View v) {
                ButterKnife.bind(this, v);
            }
        }
    }

    /**
     * Snapshot of the stored address labels for the selected coin, taken at construction; callers
     * refresh it by building a new adapter.
     */
    private class AddressbookAdapter extends BaseAdapter {
        private List<AddressbookItem> mItems;

        AddressbookAdapter() {
            mItems = new ArrayList<AddressbookItem>();

            buildAdapter();
        }

        private void buildAdapter() {
            mItems.clear();

            CoinType selectedCoinType = (CoinType) spCoinType.getSelectedItem();
            // Without a selection yet, the testnet flag comes from the first coin in the spinner
            // adapter.
            if (selectedCoinType == null) {
                selectedCoinType = mAdapter.getItem(0);
            }
            Map<String, String> dataSet = _storage.getAllAddressLabel(spCoinType.getSelectedItemId(), selectedCoinType.isTestnet());
            for (String address : dataSet.keySet()) {
                mItems.add(new AddressbookItem(address, dataSet.get(address)));
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public AddressbookItem getItem(int position) {
            return mItems.get(position);
        }

        /**
         * Ids come from the address string's hash code.
         */
        @Override
        public long getItemId(int position) {
            return mItems.get(position).mAddress.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = Preconditions.checkNotNull(((LayoutInflater) com.zenmebex.dcent.wallet.activity.AddressbookActivity.this.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.addressbook_label_row, parent, false));
            }

            AddressbookItem item = getItem(position);
            TextView tvLabel = convertView.findViewById(R.id.tv_label);
            TextView tvAddress = convertView.findViewById(R.id.tv_address);
            ImageButton btnRemove = convertView.findViewById(R.id.btn_remove);

            // Deletes from storage under the same spinner id and testnet key used when storing,
            // then drops the item locally and invalidates the list.
            btnRemove.setOnClickListener((v) -> {
                CoinType selectedCoinType = (CoinType) spCoinType.getSelectedItem();
                _storage.deleteAddressLabel(item.mAddress, spCoinType.getSelectedItemId(), selectedCoinType.isTestnet());
                mItems.remove(item);
                notifyDataSetInvalidated();
            });

            tvLabel.setText(item.mLabel);
            tvAddress.setText(item.mAddress);

            convertView.setTag(item);
            // Unless in setting mode, tapping a saved entry returns its address to the caller.
            convertView.setOnClickListener((v) -> {
                if(!mSettingmode){
                    Intent intent = new Intent();
                    intent.putExtra("address", tvAddress.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            return convertView;
        }
    }
}
