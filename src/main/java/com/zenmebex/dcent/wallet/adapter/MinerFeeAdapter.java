/*
 * Builds the selectable miner-fee choices for a transaction and shows each one as a priority label
 * with its BTC amount. For every MinerFee value it estimates the transaction size from the input
 * and output counts and asks FeeItemsBuilder for candidate fees. It then picks one candidate by a
 * fixed index rule and tags it with that MinerFee. rebuildAdapter recomputes the choices and
 * refreshes the list, and getFeePerKb maps a displayed BTC string back to its fee rate.
 */
package com.zenmebex.dcent.wallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.util.fee.FeeItem;
import com.zenmebex.dcent.wallet.util.fee.FeeItemsBuilder;
import com.zenmebex.dcent.wallet.util.fee.MinerFee;
import com.mrd.bitlib.StandardTransactionBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MinerFeeAdapter extends BaseAdapter {

    private List<FeeItem> mFeeItems;
    private Context mContext;
    private MbwManager mMbwManager;
    private int mInputs;
    private int mOutputs;

    public MinerFeeAdapter(Context context, MbwManager mbwManager) {
        mContext = context;
        mMbwManager = mbwManager;
        mFeeItems = new ArrayList<>();
        // Starts from one input and two outputs until a caller supplies real counts through
        // rebuildAdapter.
        buildAdapter(1, 2);
    }

    public void rebuildAdapter(int inputs, int outputs) {
        buildAdapter(inputs, outputs);
        notifyDataSetChanged();
    }

    public int getInputs() {
        return mInputs;
    }

    public int getOutputs() {
        return mOutputs;
    }

    private void buildAdapter(int inputs, int outputs) {
        mFeeItems.clear();

        this.mInputs = inputs;
        this.mOutputs = outputs;

        FeeItemsBuilder feeItemsBuilder = new FeeItemsBuilder(mMbwManager);

        List<MinerFee> minerFees = Arrays.asList(MinerFee.values());
        for (MinerFee fee : minerFees) {
            // Estimated transaction size for the given inputs and outputs
            int transactionSizeBytes = StandardTransactionBuilder.estimateTransactionSize(inputs, outputs);
            List<FeeItem> feeList = feeItemsBuilder.getFeeItemList(fee, transactionSizeBytes);

            //Choose most priority item
            int priority = 0;
            // With 10 candidates, economy is 8 and normal is 5, low priority takes index 1 and any
            // other level keeps 0. With fewer than two candidates economy goes negative and get
            // throws.
            int economy = feeList.size() - 2;
            int normal = feeList.size() / 2;

            FeeItem selected = feeList.get(priority);

            if (fee == MinerFee.LOWPRIO) {
                selected = feeList.get(priority+1);
            } else if (fee == MinerFee.ECONOMIC) {
                selected = feeList.get(economy);
            } else if (fee == MinerFee.NORMAL) {
                selected = feeList.get(normal);
            } else if (fee == MinerFee.PRIORITY) {
                // PRIORITY adds two entries, index 1 and then the economy index, both tagged
                // PRIORITY. With 3 candidates both indices are 1, so the same item is added twice.
                FeeItem item = feeList.get(priority+1);
                item.minerFee = fee;
                mFeeItems.add(item);

                selected = feeList.get(economy);
            }
            // This overwrites minerFee on the FeeItem object taken from the builder's list.
            selected.minerFee = fee;
            mFeeItems.add(selected);
        }
    }

    @Override
    public int getCount() {
        return mFeeItems.size();
    }

    @Override
    public FeeItem getItem(int position) {
        return mFeeItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The fee rate doubles as the row id, so two rows with the same rate share an id.
        return mFeeItems.get(position).feePerKb;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given; a new row is inflated only otherwise.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fee_item, parent, false);
            convertView = Preconditions.checkNotNull(convertView);
        }
        FeeItem item = getItem(position);
        TextView tvPriority = convertView.findViewById(R.id.tv_priority);
        TextView tvBtcValue = convertView.findViewById(R.id.tv_btc_value);

        tvPriority.setText(item.minerFee.toShortString());
        tvBtcValue.setText(item.btc.toString());

        // The FeeItem is stored as the row's tag so that it can be read back from the view.
        convertView.setTag(item);

        return convertView;
    }

    /**
     * Matches on the same BTC string that the rows display. The first match wins, and -1 means no
     * row shows that value.
     */
    public long getFeePerKb(String btcValue) {
        for(FeeItem item : mFeeItems) {
            if(item.btc.toString().equals(btcValue)) {
                return item.feePerKb;
            }
        }
        return -1;
    }
}
