/*
 * Shows the wallet settings as a ListView whose rows come from the inner adapter, and each row is
 * identified by its drawable resource id. onItemClick dispatches on that id to start an activity,
 * open a website or show a SingleChoiceDialog tagged with the same id. onSelected then writes the
 * choice to the shared MbwManager and refreshes the row's description through
 * NewSettingAdapter.setValue. Changing the security type can finish later, in onAuthenticated or
 * in a PIN-protected Runnable, so the row id is kept in securityTag for those callbacks. onCreate
 * must set _mbwManager before building the adapter, because the adapter reads it while building
 * its rows.
 */
package com.zenmebex.dcent.wallet.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.SecurityType;
import com.zenmebex.dcent.wallet.WalletApplication;
import com.zenmebex.dcent.wallet.dialog.FingerprintDialog;
import com.zenmebex.dcent.wallet.dialog.SingleChoiceDialog;
import com.zenmebex.dcent.wallet.util.CryptoObjectHelper;
import com.zenmebex.dcent.wallet.util.Utils;
import com.gallelin.wapi.api.lib.CurrencyCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SettingFragment extends Fragment implements AdapterView.OnItemClickListener, SingleChoiceDialog.SingleChoiceDialogListener
        , FingerprintDialog.FingerprintDialogListener{
    private static final String FINGERPRINT_DIALOG_TAG = "authdialogwithfingerprint";
    public static final String TAG = "com.zenmebex.dcent.wallet.activity.SettingFragment";
    private MbwManager _mbwManager;
    private NewSettingAdapter mAdapter;
    private SingleChoiceDialog mDialog;
    /**
     * Icon id of the security row, saved in onSelected so the callbacks that finish a security
     * change later can refresh that row after its dialog has been dismissed.
     */
    private int securityTag;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NewSettingItem item = mAdapter.getItem(position);
        // The icon resource id is the row's identity, so each case here matches one row built in
        // buildSettingList.
        switch (item.mIconResourceId) {
            case R.drawable.btn_setting_addressbook: {
                startActivity(new Intent(getActivity(),
                        AddressbookActivity.class).putExtra("settingmode", true));
                break;
            }
            case R.drawable.btn_setting_language: {
                mDialog = new SingleChoiceDialog();
                mDialog.setTitle(item.mTitle);
                // The first array gives the labels and the second the stored codes, and the
                // current language code marks the preselected entry.
                mDialog.setData(getActivity(), R.array.languages_desc, R.array.languages, _mbwManager.getLanguage());
                mDialog.setListener(this);
                // The tag carries the row id into onSelected, which has only the dialog to tell
                // which setting it came from.
                mDialog.setDialogTag(item.mIconResourceId);
                showDialog(item.mTitle);
                break;
            }
            case R.drawable.btn_setting_local_currency: {
                mDialog = new SingleChoiceDialog();
                mDialog.setTitle(item.mTitle);
                mDialog.setData(getActivity(), CurrencyCode.sortedFrequentArray(), _mbwManager.getCurrencySwitcher().getCurrentFiatCurrency());
                mDialog.setListener(this);
                mDialog.setDialogTag(item.mIconResourceId);
                showDialog(item.mTitle);
                break;
            }
            case R.drawable.btn_setting_security:{
                mDialog = new SingleChoiceDialog();
                mDialog.setTitle(item.mTitle);
                mDialog.setSecurityTypeData(getActivity(), _mbwManager.getSecurityType());
                mDialog.setListener(this);
                mDialog.setDialogTag(item.mIconResourceId);
                showDialog(item.mTitle);
                break;
            }
            case R.drawable.btn_setting_about: {
                startActivity(new Intent(getActivity(), AboutActivity.class)
                        .putExtra("version", loadVersion()));
                break;
            }
            case R.drawable.btn_setting_dcent: {
                // The contact page depends on the stored language code, and a code other than
                // these four opens nothing.
                String language = _mbwManager.getLanguage();
                if(language.equals("ko")){
                    Utils.openWebsite(getActivity(), getActivity().getString(R.string.setting_contact_us_url_ko));
                }
                else if(language.equals("en")){
                    Utils.openWebsite(getActivity(), getActivity().getString(R.string.setting_contact_us_url_en));
                }
                else if(language.equals("ja")){
                    Utils.openWebsite(getActivity(), getActivity().getString(R.string.setting_contact_us_url_ja));
                }
                else if(language.equals("cn")){
                    Utils.openWebsite(getActivity(), getActivity().getString(R.string.setting_contact_us_url_cn));
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * The title is also the fragment tag of the shown dialog.
     */
    private void showDialog(String title){
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        mDialog.show(fragmentTransaction, title);
    }

    @Override
    public void onSelected(SingleChoiceDialog dialog, String value) {
        // Dispatches on the tag set in onItemClick, and a tag with no case here is ignored.
        switch (dialog.getDialogTag()) {
            case R.drawable.btn_setting_language: {
                // The language row is not refreshed with setValue, because recreating the activity
                // rebuilds the fragment and its adapter with the new language.
                _mbwManager.setLanguage(value);
                WalletApplication application = (WalletApplication) getActivity().getApplication();
                WalletApplication.applyLanguageChange(getActivity(), value);
                restart();
                break;
            }
            case R.drawable.btn_setting_security:{
                // For the security dialog the value is the chosen position as a decimal string,
                // which SecurityType.get turns into a type, and a non-numeric value makes parseInt
                // throw.
                int itemPosition = Integer.parseInt(value);

                // True only when PIN is chosen while PIN is already active, and then the
                // PIN-setting dialog opens instead of switching type.
                boolean isPinReselected = SecurityType.get(itemPosition) == SecurityType.PIN
                        && SecurityType.get(itemPosition) == _mbwManager.getSecurityType();

                securityTag = dialog.getDialogTag();
                dialog.dismissAllowingStateLoss();

                if(isPinReselected) {
                    _mbwManager.showSetPinDialog(getActivity(), Optional.<Runnable>absent());
                }else if(SecurityType.get(itemPosition) == SecurityType.PIN){
                    runFingerprintDialog();

                }else if(SecurityType.get(itemPosition) == SecurityType.FINGERPRINT){
                    FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(getActivity());
                    // Without fingerprint hardware or enrolled fingerprints the type is set to PIN
                    // and the row shows it, so the selection does not stay on fingerprint.
                    if (!fingerprintManager.isHardwareDetected()) {
                        Toast.makeText(getActivity(), R.string.no_fingerprint_hardware,
                                Toast.LENGTH_SHORT).show();
                        _mbwManager.setSecurityType(SecurityType.PIN);
                        mAdapter.setValue(securityTag, loadSecurity());
                        return;
                    } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                        Toast.makeText(getActivity(), R.string.no_fingerprint_found_message,
                                Toast.LENGTH_SHORT).show();
                        _mbwManager.setSecurityType(SecurityType.PIN);
                        mAdapter.setValue(securityTag, loadSecurity());
                        return;
                    }
                    // The switch to fingerprint runs only once runPinProtectedFunction has run
                    // this Runnable, and it uses the same unlock-then-set order as
                    // onAuthenticated.
                    Runnable runnable = () -> {
                        _mbwManager.setStartUpPinUnlocked(true);
                        _mbwManager.setSecurityType(SecurityType.get(itemPosition));
                        mAdapter.setValue(securityTag, loadSecurity());
                    };
                    _mbwManager.runPinProtectedFunction(getActivity(), runnable);
                }
                break;
            }
            case R.drawable.btn_setting_local_currency: {
                // Init currency list
                Set<String> currencies = Sets.newHashSet();
                currencies.add(value);
                _mbwManager.setCurrencyList(currencies);
                mAdapter.setValue(dialog.getDialogTag(), value);
                dialog.dismissAllowingStateLoss();
                break;
            }
        }
    }

    @Override
    public void onAuthenticated() {

        _mbwManager.setStartUpPinUnlocked(true);
        _mbwManager.setSecurityType(SecurityType.PIN);
        mAdapter.setValue(securityTag, loadSecurity());
    }

    @Override
    public void onError(CharSequence errorString) {
        Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog carries the crypto object from CryptoObjectHelper, and showNow commits the
     * fragment at once rather than queueing the transaction.
     */
    private void runFingerprintDialog(){
        FingerprintDialog fragment = new FingerprintDialog();
        fragment.setCryptoObject(CryptoObjectHelper.buildCryptoObject());
        fragment.setListener(this);
        fragment.showNow(getActivity().getSupportFragmentManager(), FINGERPRINT_DIALOG_TAG);
    }

    @Override
    public void onCanceled(SingleChoiceDialog dialog) {
        dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // Must precede the adapter's construction, which reads language, currency, security and
        // testnet state from the manager.
        _mbwManager = MbwManager.getInstance(getActivity());
        mAdapter = new NewSettingAdapter(getActivity());
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        // The ListView reports taps to this fragment's onItemClick, and the adapter it gets is the
        // one built in onCreate.
        setHasOptionsMenu(true);
        View root = Preconditions.checkNotNull(inflater.inflate(R.layout.new_setting_fragment, container, false));
        ListView listview = root.findViewById(R.id.lv_list);
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(this);
        return root;
    }

    /**
     * Pairs the two arrays by index, mapping stored code to label, e.g. if values[1] is "ko" the
     * map sends "ko" to descs[1]. descs must be at least as long as values, and a duplicate code
     * makes build() throw.
     */
    private ImmutableMap<String, String> loadLanguageLookups() {
        String[] descs = getResources().getStringArray(R.array.languages_desc);
        String[] values = getResources().getStringArray(R.array.languages);
        ImmutableMap.Builder lookupBuilder = ImmutableMap.builder();
        for (int i = 0; i < values.length; i++) {
            lookupBuilder.put(values[i], descs[i]);
        }
        return lookupBuilder.build();
    }

    /**
     * Builds "<version label> : <versionName>", or returns an empty string if the package lookup
     * throws NameNotFoundException.
     */
    private String loadVersion() {
        String version = "";
        try {
            Context context = getActivity().getApplicationContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = getString(R.string.dcent_setting_version) + " : " + pInfo.versionName;
            getString(R.string.geocode_error);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Turns the current SecurityType into its localized label, and any other type keeps its
     * toString text.
     */
    private String loadSecurity(){
        String securityType = _mbwManager.getSecurityType().toString();

        if(securityType.equals(SecurityType.PIN.toString())){
            securityType = getActivity().getResources().getString(R.string.dcent_setting_security_PIN);
        }else if(securityType.equals(SecurityType.FINGERPRINT.toString())){
            securityType = getActivity().getResources().getString(R.string.dcent_setting_security_fingerprint);
        }

        return securityType;
    }

    /**
     * Recreating the activity re-inflates every view under the language applied in onSelected.
     */
    private void restart() {
        getActivity().recreate();
    }

    /**
     * Holds a fixed list of seven rows built once in the constructor, and afterwards only their
     * descriptions change, through setValue.
     */
    private class NewSettingAdapter extends BaseAdapter {
        private Context mContext;
        private List<NewSettingItem> mItems;

        NewSettingAdapter(Context context) {
            mContext = context;
            mItems = new ArrayList<>();
            buildSettingList();
        }

        private void buildSettingList() {
            mItems.add(new NewSettingItem(mContext.getString(R.string.dcent_setting_addressbook)
                    , null, R.drawable.btn_setting_addressbook));
            ImmutableMap<String, String> languageLookups = loadLanguageLookups();
            // Looks the stored code up in the code-to-label map, and a code missing from the
            // arrays yields null, so that row shows no description.
            String currentLanguage = languageLookups.get(_mbwManager.getLanguage());
            mItems.add(new NewSettingItem(mContext.getString(R.string.dcent_setting_change_language)
                    , currentLanguage, R.drawable.btn_setting_language));
            mItems.add(new NewSettingItem(mContext.getString(R.string.dcent_setting_local_currency)
                    , localCurrencySummary(), R.drawable.btn_setting_local_currency));
            mItems.add(new NewSettingItem(mContext.getString(R.string.dcent_setting_change_security)
                    , loadSecurity(),  R.drawable.btn_setting_security));
            mItems.add(new NewSettingItem(mContext.getString(R.string.dcent_setting_contact_us)
                    , null, R.drawable.btn_setting_dcent));
            mItems.add(new NewSettingItem(mContext.getString(R.string.dcent_setting_about)
                    , loadVersion(), R.drawable.btn_setting_about));
            // The testnet row is the only one built with the four-argument constructor, so it is
            // the only row that shows a switch.
            mItems.add(new NewSettingItem(mContext.getString(R.string.dcent_setting_testnet)
                    , null, R.drawable.btn_setting_testnet, _mbwManager.useTestnet()));
        }

        /**
         * Updates the first row with a matching icon id and redraws the list, and an unknown id
         * changes nothing.
         */
        public void setValue(int iconResourceId, String value) {
            for (NewSettingItem item : mItems) {
                if (item.mIconResourceId == iconResourceId) {
                    item.mDescription = value;
                    notifyDataSetInvalidated();
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public NewSettingItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the icon id, the same identity that onItemClick and setValue use.
            return mItems.get(position).mIconResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = Preconditions.checkNotNull(((LayoutInflater) mContext.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.new_preference_layout, parent, false));
            }
            NewSettingItem item = getItem(position);
            ImageView icon = convertView.findViewById(android.R.id.icon);
            TextView title = convertView.findViewById(android.R.id.title);
            TextView summary = convertView.findViewById(android.R.id.summary);
            SwitchCompat sw = convertView.findViewById(R.id.scSwitch);
            ImageView iv = convertView.findViewById(R.id.iv_expand);

            sw.setVisibility(item.mUseSwitch ? View.VISIBLE : View.INVISIBLE);
            iv.setVisibility(item.mUseSwitch ? View.INVISIBLE : View.VISIBLE);

            if (item.mUseSwitch) {
                // The switch state is read from the manager on each bind, and each toggle is
                // written straight back through setUseTestnet.
                sw.setChecked(_mbwManager.useTestnet());
                sw.setOnCheckedChangeListener((buttonView, isChecked) -> _mbwManager.setUseTestnet(isChecked));
            }
            icon.setImageResource(item.mIconResourceId);
            title.setText(item.mTitle);
            summary.setText(item.mDescription);

            // The view's tag is set to the bound item, so its row item can be found from the view.
            convertView.setTag(item);
            return convertView;
        }
    }

    /**
     * One list row: the icon id is the row's key, mUseSwitch picks a switch over the expand arrow,
     * and mDescription is the summary that setValue replaces.
     */
    private class NewSettingItem {
        public String mTitle;
        public String mDescription;
        public int mIconResourceId;
        public boolean mUseSwitch;
        public boolean mChecked;

        NewSettingItem(String title, String des, int resource) {
            mTitle = title;
            mDescription = des;
            mIconResourceId = resource;
            mUseSwitch = false;
            mChecked = false;
        }

        NewSettingItem(String title, String des, int resource, boolean checked) {
            mTitle = title;
            mDescription = des;
            mIconResourceId = resource;
            mUseSwitch = true;
            mChecked = checked;
        }
    }

    /**
     * Shows the stored fiat code, with "..." when more than one currency is kept, e.g. "USD" plus
     * a two-entry list gives "USD...". With no fiat currency it shows the "none selected" string.
     */
    private String localCurrencySummary() {
        if (_mbwManager.hasFiatCurrency()) {
            String currency = _mbwManager.getFiatCurrency();
            if (_mbwManager.getCurrencyList().size() > 1) {
                currency += "...";
            }
            return currency;
        } else {
            return getActivity().getResources().getString(R.string.pref_no_fiat_selected);
        }
    }


}
