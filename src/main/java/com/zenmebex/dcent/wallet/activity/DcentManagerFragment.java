/*
 * Shows and edits information about the connected D'CENT dongle: its label, whether it was ever
 * synchronized, and a three-row list (switch hardware, buy new, firmware version). Each resume
 * registers the fragment on the event bus and starts DongleInfoFetchTask, which reads the label
 * and firmware off the main thread and applies them through a weak reference. Dongle-attached
 * events refresh the label and rebuild the list. Tapping the label opens an edit dialog whose OK
 * button runs ChangeDongleLabelTask, which writes the label to the dongle under a progress dialog
 * and updates the header only on success.
 */
package com.zenmebex.dcent.wallet.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.dialog.DcentProgressDialog;
import com.zenmebex.dcent.wallet.dialog.SingleChoiceDialog;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.dongle.DcentManager;
import com.zenmebex.dcent.wallet.event.DcentDongleAttached;
import com.zenmebex.dcent.wallet.util.DCentCommonUtil;
import com.zenmebex.dcent.wallet.util.Utils;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public class DcentManagerFragment extends Fragment implements AdapterView.OnItemClickListener
                                                            , SingleChoiceDialog.SingleChoiceDialogListener {

    public static final String TAG = DcentManagerFragment.class.getName();

    /**
     * Set in onCreate and used later for the dongle manager, the event bus and the UI language.
     */
    private MbwManager mMbwManager;

    /**
     * The three views below are filled by ButterKnife.bind in onCreateView and are null before
     * that.
     */
    @BindView(R.id.tv_current_hardware)
    TextView tvCurrentHardware;
    @BindView(R.id.tv_now_using)
    TextView tvNowWsing;
    @BindView(R.id.lv_list)
    ListView lvList;

    private DcentManagerAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMbwManager = MbwManager.getInstance(getActivity());
        // The adapter builds its rows at once, and the firmware row reads mMbwManager. The manager
        // must therefore be assigned on the line above first.
        mAdapter = new DcentManagerAdapter(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed so onPrepareOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
        // Preconditions.checkNotNull throws a NullPointerException rather than letting a null view
        // reach ButterKnife.
        View view = Preconditions.checkNotNull(inflater.inflate(R.layout.dcent_manager_fragment, container, false));
        ButterKnife.bind(this, view);
        lvList.setAdapter(mAdapter);
        lvList.setOnItemClickListener(this);
        // Shows the label the manager returns immediately; the fetch task started in onResume may
        // replace it later.
        tvCurrentHardware.setText(mMbwManager.getDcentManager().getDongleLabel(true));
        tvCurrentHardware.setOnClickListener(v -> changeDongleLabel());
        tvNowWsing.setText(mMbwManager.getDcentManager().isNeverSyncedWithDongle() ?
                R.string.dongle_no_synchronized :  R.string.dongle_now_using);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the refresh action while this screen is shown. The menu must contain miRefresh for
        // findItem to return an item.
        menu.findItem(R.id.miRefresh).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause means dongle events arrive only while the
        // fragment is resumed. A new fetch task starts on every resume.
        mMbwManager.getEventBus().register(this);
        DongleInfoFetchTask task = new DongleInfoFetchTask(DcentManagerFragment.this, mMbwManager.getDcentManager());
        task.execute();
        super.onResume();
    }

    @Override
    public void onPause() {
        mMbwManager.getEventBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void dcentDongleUsbConnected(DcentDongleAttached event) {
        updateDongleInfo();
    }

    /**
     * Reads the label on the calling thread, then rebuilds all rows so the firmware row picks up
     * the newly attached dongle.
     */
    private void updateDongleInfo() {
        tvCurrentHardware.setText(mMbwManager.getDcentManager().getDongleLabel());
        mAdapter.reload();
    }

    private void changeDongleLabel() {
        // Without a connection no dialog is shown, only the connect-please toast.
        if (!mMbwManager.getDcentManager().isConnected()) {
            Dcent.showConnectPleaseToast(getActivity());
            return;
        }
        FrameLayout frameLayout = new FrameLayout(getActivity());
        final EditText editText = new EditText(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_2xlarge);
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_2xlarge);
        // Returning "" drops the whole inserted chunk when it does not fully match the pattern,
        // and null keeps it unchanged. A pasted string with one non-matching character is
        // therefore rejected as a whole.
        InputFilter limitKorean = (source, start, end, dest, dstart, dend) -> {
            Matcher m = DCentCommonUtil.ALPHA_NUMBER_SPECIAL_CHAR_PATTERN.matcher(source);
            if (!m.matches()) {
                return "";
            }
            return null;
        };
        editText.setLayoutParams(layoutParams);
        editText.setText(tvCurrentHardware.getText());
        // The length filter runs first and caps the label at Dcent.MAX_DONGLE_LABEL_LENGTH characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Dcent.MAX_DONGLE_LABEL_LENGTH), limitKorean});
        // The visible-password variation keeps the text plain and commonly turns off keyboard
        // suggestions.
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        // Selecting the prefilled label lets the first keystroke replace it.
        editText.selectAll();
        frameLayout.addView(editText);

        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle))
                .setIcon(R.drawable.dcent_dongle)
                .setCancelable(true)
                .setTitle(R.string.dongle_label_edit_title)
                .setView(frameLayout)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    DcentManager dcentManager = mMbwManager.getDcentManager();
                    if (!dcentManager.isConnected()) {
                        Dcent.showConnectPleaseToast(getActivity());
                    } else {
                        // Surrounding whitespace is stripped before the label is sent. The same
                        // value goes into the progress message.
                        String newLabel = editText.getText().toString().trim();
                        new ChangeDongleLabelTask(
                                getActivity().getSupportFragmentManager(),
                                dcentManager,
                                tvCurrentHardware,
                                getActivity().getString(R.string.change_dongle_label),
                                newLabel,
                                String.format(Locale.getDefault(), getActivity().getString(R.string.changing_dcent_dongle_label), newLabel)
                        ).execute();
                    }
                })
                .create();
        // Makes the soft keyboard appear together with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the buy-new row reacts, identified by its icon id rather than its position.
        // Languages other than en, ko, ja and cn open nothing.
        if (mAdapter.getItem(position).mIconResourceId == R.drawable.btn_setting_dcent) {
            if (mMbwManager.getLanguage().equals("en")) {
                /* LOAD ENGLISH PAGE */
                Utils.openWebsite(getActivity(), getActivity().getString(R.string.dcentmanager_buynew_url_en));
            } else if (mMbwManager.getLanguage().equals("ko")) {
                /* LOAD KOREAN PAGE */
                Utils.openWebsite(getActivity(), getActivity().getString(R.string.dcentmanager_buynew_url_ko));
            } else if (mMbwManager.getLanguage().equals("ja")) {
                /* LOAD JAPAN PAGE */
                Utils.openWebsite(getActivity(), getActivity().getString(R.string.dcentmanager_buynew_url_ja));
            } else if (mMbwManager.getLanguage().equals("cn")) {
                /* LOAD CHINESE PAGE */
                Utils.openWebsite(getActivity(), getActivity().getString(R.string.dcentmanager_buynew_url_cn));
            }
        }
    }

    @Override
    public void onSelected(SingleChoiceDialog dialog, String mDescription) {
        // Updates the row that carries the language icon, the first row, to the chosen
        // description, and redraws the list.
        for (DcentManagerItem item : mAdapter.mItems) {
            if (item.mIconResourceId == R.drawable.btn_setting_language) {
                item.mDescription = mDescription;
                mAdapter.notifyDataSetChanged();
            }
        }
        // The header becomes the dcent string plus the choice, for example "D'CENT" and "Card"
        // give "D'CENT Card".
        tvCurrentHardware.setText(String.format("%s %s", getActivity().getString(R.string.dcent), mDescription));
        // Dismissing with state loss allowed avoids an exception if the activity has already saved
        // its state.
        dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onCanceled(SingleChoiceDialog dialog) {
        dialog.dismissAllowingStateLoss();
    }

    /**
     * One list row. Its icon resource id doubles as the row's identity in onItemClick, onSelected
     * and getItemId.
     */
    private class DcentManagerItem {

        public String mTitle;
        public String mDescription;
        public int mIconResourceId;

        DcentManagerItem(String title, String description, int iconResourceId) {
            mTitle = title;
            mDescription = description;
            mIconResourceId = iconResourceId;
        }
    }

    private class DcentManagerAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * Also read and changed directly by onSelected in the outer fragment.
         */
        private List<DcentManagerItem> mItems;

        DcentManagerAdapter(Context context) {
            mContext = context;
            mItems = new ArrayList<>();
            buildList();
        }

        private void buildList() {
            mItems.add(new DcentManagerItem(
                    mContext.getString(R.string.dcent_manager_switch_hardware),
                    mContext.getString(R.string.dcent_hardware_dongle),
                    R.drawable.btn_setting_language)
            );
            mItems.add(new DcentManagerItem(
                    mContext.getString(R.string.dcent_manager_buy_new),
                    mContext.getString(R.string.dcent_security_hardware),
                    R.drawable.btn_setting_dcent)
            );
            mItems.add(new DcentManagerItem(
                    mContext.getString(R.string.dcent_manager_firmware_version),
                    mMbwManager.getDcentManager().getDongleFirmwareVersion(true),
                    R.drawable.btn_setting_firmware)
            );
        }

        /**
         * Rebuilds the three rows from scratch, so the firmware row re-reads the current version.
         * Invalidating makes the list redraw all rows.
         */
        public void reload() {
            mItems.clear();
            buildList();
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public DcentManagerItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the icon resource id as the stable item id, which is unique per row.
            return mItems.get(position).mIconResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row layout only when there is no recycled view to reuse.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.new_preference_layout, parent, false);
                Preconditions.checkNotNull(convertView);
            }

            DcentManagerItem item = getItem(position);

            ImageView iconImageView = convertView.findViewById(android.R.id.icon);
            TextView titleTextView = convertView.findViewById(android.R.id.title);
            TextView summaryTextView = convertView.findViewById(android.R.id.summary);

            iconImageView.setImageResource(item.mIconResourceId);
            titleTextView.setText(item.mTitle);
            summaryTextView.setText(item.mDescription);
            convertView.setTag(item);
            return convertView;
        }
    }

    /**
     * Static and holding the fragment only weakly, so a running fetch does not keep a destroyed
     * fragment in memory. Both dongle reads run off the main thread.
     */
    private static class DongleInfoFetchTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<DcentManagerFragment> dcentManagerFragmentWeakReference;
        private DcentManager mDcentManager;
        private String mDongleLabel;
        private String mFirmwareVersion;

        DongleInfoFetchTask(DcentManagerFragment dcentManagerFragment, DcentManager dcentManager) {
            this.dcentManagerFragmentWeakReference = new WeakReference<>(dcentManagerFragment);
            this.mDcentManager = dcentManager;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            mDongleLabel = mDcentManager.getDongleLabel();
            mFirmwareVersion = mDcentManager.getDongleFirmwareVersion();
            // True if at least one value was read. For example, a null label with version "1.0"
            // still yields true so the list is rebuilt.
            return mDongleLabel != null || mFirmwareVersion != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Results are dropped if the fragment was already collected.
            if (result) {
                DcentManagerFragment fragment = dcentManagerFragmentWeakReference.get();
                if (fragment != null) {
                    if (mDongleLabel != null)
                        fragment.tvCurrentHardware.setText(mDongleLabel);
                    if (mFirmwareVersion != null)
                        fragment.mAdapter.reload();
                }
            }
        }
    }

    /**
     * Holds the header TextView only weakly so a finished fragment is not kept alive during the
     * dongle write.
     */
    private static class ChangeDongleLabelTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<TextView> mWCurrentHardware;
        private FragmentManager mFragmentManager;
        private DcentManager mDcentManager;
        private DcentProgressDialog mProgressDialog;
        private String mTitle;
        private String mMessage;
        private String mNewLabel;

        ChangeDongleLabelTask(FragmentManager fragmentManager, DcentManager dcentManager,
                              TextView currentHardware, String title, String newLabel, String message) {
            mFragmentManager = fragmentManager;
            mDcentManager = dcentManager;
            mNewLabel = newLabel;
            mTitle = title;
            mMessage = message;
            mWCurrentHardware = new WeakReference<>(currentHardware);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new DcentProgressDialog();
            mProgressDialog.setTitle(mTitle);
            // showNow commits the dialog synchronously, so the next line can update it right away.
            mProgressDialog.showNow(mFragmentManager, "donglelabelprogress");
            mProgressDialog.updateIndeterminateMode(mMessage);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The dongle write runs here off the main thread, and its Boolean decides whether the
            // header changes.
            return mDcentManager.setDongleLabel(mNewLabel);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog closes whether the write succeeded or failed. The visible label
            // changes only on success and only if the view still exists.
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
            if (result) {
                TextView view = mWCurrentHardware.get();
                if (view != null)
                    view.setText(mNewLabel);
            }
        }
    }

}
