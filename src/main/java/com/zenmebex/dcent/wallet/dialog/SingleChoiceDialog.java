/*
 * Shows a full-screen list dialog where the user picks one entry from plain strings, label/value
 * resource arrays, currency codes or security types. The caller configures it before showing: a
 * setData variant or setSecurityTypeData builds the adapter, and setTitle, setListener and
 * setDialogTag supply the rest. onCreateView attaches that adapter and scrolls to the preselected
 * row. Tapping a row or its radio button passes the row's value to the listener, and the close
 * button reports a cancel, so setListener must be called before the user can interact.
 */
package com.zenmebex.dcent.wallet.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.SecurityType;
import com.gallelin.wapi.api.lib.CurrencyCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SingleChoiceDialog extends AppCompatDialogFragment {

    /**
     * Replaced by each setData call; if none was made before onCreateView, the list is left
     * without an adapter.
     */
    private SingleChoiceDialogAdapter mAdapter;

    private ListView mListView;
    private SingleChoiceDialogListener mListener;
    private String mTitle;

    /**
     * Set by setDialogTag and read back by getDialogTag; nothing else in this class uses it.
     */
    private int mTag;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // None of the caller-set fields are written to the Bundle, so keeping the instance across
        // configuration changes is what preserves the adapter, listener and title.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, R.style.SingleChoiceDialogStyle);
    }
    /**
     * Set only by setSecurityTypeData and never cleared here; it switches getView to icon mode.
     */
    private boolean isSecurity = false;
    @Override
    public void onResume() {
        // The window is stretched to fill the screen and given a transparent background, so only
        // the inflated layout's own background is visible.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onResume();
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Uses commitAllowingStateLoss, so showing after the host has saved its state does not
        // throw, but the dialog can then be lost on restore.
        transaction.add(this, tag);
        return transaction.commitAllowingStateLoss();
    }

    public void setListener(SingleChoiceDialogListener listener) {
        mListener = listener;
    }

    /**
     * Each string is both the label and the reported value, and a row is checked when it equals
     * checkedItem.
     */
    public void setData(Context context, List<String> items, String checkedItem) {
        mAdapter = new SingleChoiceDialogAdapter(context, items, checkedItem);
    }

    public void setSecurityTypeData(Context context, SecurityType securityType) {
        mAdapter = new SingleChoiceDialogAdapter(context, securityType);
        isSecurity = true;
    }

    /**
     * The two arrays are parallel: items gives the labels and valuesId the values reported to the
     * listener, matched by index against defaultValue.
     */
    public void setData(Context context, int itemsId, int valuesId, String defaultValue) {
        CharSequence[] items = context.getResources().getTextArray(itemsId);
        CharSequence[] values = context.getResources().getTextArray(valuesId);
        mAdapter = new SingleChoiceDialogAdapter(context, Arrays.asList(items), Arrays.asList(values), defaultValue);
    }

    public void setData(Context context, int itemsId, String defaultValue) {
        String[] items = context.getResources().getStringArray(itemsId);
        mAdapter = new SingleChoiceDialogAdapter(context, Arrays.asList(items), defaultValue);
    }

    /**
     * Rows show the short code with the name beside it, and the short code is both the match key
     * and the reported value.
     */
    public void setData(Context context, CurrencyCode[] items, String defaultValue) {
        mAdapter = new SingleChoiceDialogAdapter(context, items, defaultValue);
    }

    public void setTitle(String title) {
        mTitle = title;
    }
    public void setDialogTag(int tag) {
        mTag = tag;
    }
    public int getDialogTag() {
        return mTag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.single_choice_dialog, container, false);

        mListView = rootView.findViewById(R.id.lv_list);

        ImageButton btnClose = rootView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(v -> mListener.onCanceled(SingleChoiceDialog.this));

        if (mAdapter != null) {
            mListView.setAdapter(mAdapter);
            // getDefaultValuePosition returns -1 when no row matched the preselected value.
            mListView.setSelection(mAdapter.getDefaultValuePosition());
        }

        // Without a title, the layout's own title text is left unchanged.
        if (mTitle != null) {
            TextView tv_title = rootView.findViewById(R.id.tv_dialog_title);
            tv_title.setText(mTitle);
        }

        return rootView;
    }

    private class SingleChoiceDialogAdapter extends BaseAdapter {

        private Context mContext;
        private List<SingleChoiceItem> mItems;

        SingleChoiceDialogAdapter(Context context, List<String> items, String checkedItem) {
            mContext = context;
            mItems = new ArrayList<>();
            buildList(items, checkedItem);
        }
        SingleChoiceDialogAdapter(Context context, SecurityType securityType) {
            mContext = context;
            mItems = new ArrayList<>();
            buildSecurityTypeList(securityType);
        }

        SingleChoiceDialogAdapter(Context context, List<CharSequence> items, List<CharSequence> values, String checkedValue) {
            mContext = context;
            mItems = new ArrayList<>();
            buildList(items, values, checkedValue);
        }

        SingleChoiceDialogAdapter(Context context, CurrencyCode[] items, String checkedValue) {
            mContext = context;
            mItems = new ArrayList<>();
            buildCurrencyCode(items, checkedValue);
        }

        private void buildCurrencyCode(CurrencyCode[] items, String checkedValue){
            for (CurrencyCode item : items) {
                item.getName();
                SpannableStringBuilder builder = new SpannableStringBuilder();
                // For a code "BTC" named "Bitcoin", start is 3 and the span covers "(Bitcoin)"
                // from index 3 to 12, giving "BTC(Bitcoin)".
                builder.append(item.getShortString());

                // the currency name in brackets is shown smaller than the code
                int start = builder.length();
                builder.append("("+item.getName()+")");
                builder.setSpan(new RelativeSizeSpan(0.7f), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mItems.add(new SingleChoiceItem(item.getShortString().equals(checkedValue), builder, item.getShortString()));
            }
        }
        private void buildList(List<CharSequence> items, List<CharSequence> values, String checkedValue) {
            // The loop is driven by items, so values must have at least as many entries, and any
            // extra values are ignored.
            for (int i=0; i<items.size(); i++) {
                mItems.add(new SingleChoiceItem(values.get(i).toString().equals(checkedValue), items.get(i).toString(),
                        values.get(i).toString()));
            }
        }

        private void buildList(List<String> items, String checkedItem) {
            for (String item : items) {
                mItems.add(new SingleChoiceItem(item.equals(checkedItem), item));
            }
        }

        /**
         * The PIN label depends on the current type: "switch to PIN" when fingerprint is current,
         * otherwise "change PIN". The fingerprint row is left out when fingerprint is already
         * current, and any other type shows its toString. Types are compared by their toString
         * values.
         */
        private void buildSecurityTypeList(SecurityType checkedType) {

            List<SecurityType> items = SecurityType.getAvailableType(mContext);
            for (SecurityType type : items) {
                String displayName;

                if(SecurityType.PIN.toString().equals(type.toString())){
                    if(checkedType.toString().equals(SecurityType.FINGERPRINT.toString()))
                        displayName = mContext.getString(R.string.dcent_setting_security_switch_to_PIN);
                    else
                        displayName = mContext.getString(R.string.dcent_setting_security_change_PIN);
                }
                else if(SecurityType.FINGERPRINT.toString().equals(type.toString())) {
                    if (checkedType.toString().equals(SecurityType.FINGERPRINT.toString()))
                        continue;
                    else
                        displayName = mContext.getString(R.string.dcent_setting_security_switch_to_Fingerprint);
                }
                else{
                    displayName = type.toString();
                }

                // The reported value is the enum ordinal as a string, so a type with ordinal 1
                // reports "1".
                mItems.add(new SingleChoiceItem(type.equals(checkedType), displayName, Integer.toString(type.ordinal())));

            }
        }

        /**
         * Returns the index of the first checked row, or -1 if none. Because SingleChoiceItem does
         * not override equals, indexOf finds that same instance; a checked third row gives 2.
         */
        public int getDefaultValuePosition() {

            for (SingleChoiceItem item : mItems) {
                if (item.mChecked) {

                    return mItems.indexOf(item);
                }
            }

            return -1;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public SingleChoiceItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so every property set below must be set on both branches
            // to clear what an earlier item left behind.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = Preconditions.checkNotNull(inflater.inflate(R.layout.single_choice_row, parent, false));
            }

            final SingleChoiceItem item = getItem(position);
            TextView tvItem = convertView.findViewById(R.id.tv_item);
            RadioButton rbCheck = convertView.findViewById(R.id.rb_check);
            ImageView ivIcon = convertView.findViewById(R.id.iv_icon);

            // Only currency rows have mItem null, so they are the only rows that show the spanned
            // text.
            if (null != item.mItem) {
                tvItem.setText(item.mItem);
            }
            else if (null != item.mSpanItem){
                tvItem.setText(item.mSpanItem);
            }

            rbCheck.setChecked(item.mChecked);

            // Setting the radio button to INVISIBLE hides it but keeps its space, so the text
            // stays aligned with the icon in place.
            if(isSecurity){
                rbCheck.setVisibility(View.INVISIBLE);
                ivIcon.setVisibility(View.VISIBLE);

                ivIcon.setImageResource(R.drawable.ico_icon);
            }else {


                // Typeface.create with NORMAL derives a non-bold face, which is needed because
                // passing NORMAL with a face that is already bold would keep it bold on a recycled
                // row.
                if (item.mChecked) {
                    tvItem.setTypeface(tvItem.getTypeface(), Typeface.BOLD);
                } else {
                    tvItem.setTypeface(Typeface.create(tvItem.getTypeface(), Typeface.NORMAL));
                }

                rbCheck.setVisibility(View.VISIBLE);
                ivIcon.setVisibility(View.INVISIBLE);


            }
            // The radio button gets its own click handler, since it would otherwise take the tap
            // without the row's handler running.
            rbCheck.setOnClickListener(v -> mListener.onSelected(SingleChoiceDialog.this, item.mValue));
            convertView.setOnClickListener(v -> mListener.onSelected(SingleChoiceDialog.this, item.mValue));

            // The row view keeps a reference to its current item as its tag.
            convertView.setTag(item);

            return convertView;
        }

    }

    /**
     * Each constructor sets exactly one of mItem or mSpanItem. mValue is what the listener
     * receives, and mChecked marks the preselected row.
     */
    private class SingleChoiceItem {

        public boolean mChecked;
        public String mItem;
        public String mValue;
        public SpannableStringBuilder mSpanItem;

        SingleChoiceItem(boolean checked, String item, String value) {
            mChecked = checked;
            mItem = item;
            mValue = value;
            mSpanItem = null;
        }

        SingleChoiceItem(boolean checked, SpannableStringBuilder item, String value) {
            mChecked = checked;
            mItem = null;
            mValue = value;
            mSpanItem = item;
        }

        /**
         * The label doubles as the value, as used for plain string lists.
         */
        SingleChoiceItem(boolean checked, String value) {
            mChecked = checked;
            mItem = value;
            mValue = value;
            mSpanItem = null;
        }

    }

    /**
     * onSelected receives the chosen row's mValue. Both callbacks receive the dialog itself, so
     * one listener can tell several dialogs apart through getDialogTag.
     */
    public interface SingleChoiceDialogListener {

        void onSelected(SingleChoiceDialog dialog , String value);
        void onCanceled(SingleChoiceDialog dialog);

    }

}
