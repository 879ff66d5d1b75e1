/*
 * Supplies coin types to a list or spinner. Testnet types are dropped unless the testnet setting
 * is on, and Monacoin is dropped unless the manager reports it as supported. The two constructors
 * differ only in the source array: availableValues, or supportedValues when supportedCoinOnly is
 * true. getView and getDropDownView inflate different layouts, but both fill the same text view
 * and tag the row with its CoinType.
 */
package com.zenmebex.dcent.wallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;

import java.util.ArrayList;
import java.util.List;

public class CoinTypeAdapter extends BaseAdapter {
   private List<CoinType> mItems;
   private Context mContext;

   public CoinTypeAdapter(Context context) {
      mContext = context;
      mItems = new ArrayList<CoinType>();
      for (CoinType coinType : CoinType.availableValues()) {
         final MbwManager mbwManager = MbwManager.getInstance(mContext);
         // Add testnet only when setting enabled
         if (!mbwManager.useTestnet() && coinType.isTestnet()) {
            continue;
         }

         if (coinType.equals(CoinType.MONACOIN) && !mbwManager.isSupportedMonacoin()) {
            continue;
         }

         mItems.add(coinType);
      }
   }

   public CoinTypeAdapter(Context context, boolean supportedCoinOnly) {
      mContext = context;
      mItems = new ArrayList<CoinType>();
      // With supportedCoinOnly false, this constructor builds the same list as the one-argument
      // constructor.
      CoinType[] appropriateTypes = supportedCoinOnly ? CoinType.supportedValues() : CoinType.availableValues();
      for (CoinType coinType : appropriateTypes) {
         final MbwManager mbwManager = MbwManager.getInstance(mContext);
         // Add testnet only when setting enabled
         if (!mbwManager.useTestnet() && coinType.isTestnet()) {
            continue;
         }

         if (coinType.equals(CoinType.MONACOIN) && !mbwManager.isSupportedMonacoin()) {
            continue;
         }

         mItems.add(coinType);
      }
   }

   @Override
   public int getCount() {
      return mItems.size();
   }

   @Override
   public CoinType getItem(int position) {
      return mItems.get(position);
   }

   @Override
   public long getItemId(int position) {
      // The row id is the coin's BIP44 coin type index, not the row position.
      return mItems.get(position).getBip44CoinTypeIndex();
   }

   /**
    * Returns -1 for a type that was filtered out or is not in the source array.
    */
   public int getItemIndex(CoinType coinType) {
      return mItems.indexOf(coinType);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row is reused as is, and only its text and tag are reset below. checkNotNull
      // throws if inflation returns null.
      if (convertView == null) {
         LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         convertView = Preconditions.checkNotNull(inflater.inflate(R.layout.cointype_item, parent, false));
      }

      CoinType coinType = getItem(position);
      TextView coinName = convertView.findViewById(R.id.tv_cointype);
      coinName.setText(coinType.getCoinNameWithCurrency());
      // The row's tag holds the CoinType, so code that only has the view can read which coin it
      // shows.
      convertView.setTag(coinType);

      return convertView;
   }

   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent) {
      // Same binding as getView, but uses the dropdown layout for rows in the open list.
      if (convertView == null) {
         LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         convertView = Preconditions.checkNotNull(inflater.inflate(R.layout.cointype_dropdown_item, parent, false));
      }

      CoinType coinType = getItem(position);
      TextView coinName = convertView.findViewById(R.id.tv_cointype);
      coinName.setText(coinType.getCoinNameWithCurrency());
      convertView.setTag(coinType);

      return convertView;
   }

}
