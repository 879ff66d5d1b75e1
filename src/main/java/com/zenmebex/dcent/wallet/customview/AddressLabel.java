/*
 * Feeds the parent label its link text and URL, both taken from a stored address. Each setAddress
 * overload stores the address, redraws through update_ui and then installs a block explorer: the
 * first takes the manager's current explorer, the second picks one by coin type and the addTxParam
 * flag. getLinkText dereferences the address, so a setAddress call must come before the link text
 * is needed.
 */
package com.zenmebex.dcent.wallet.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.util.BlockExplorer;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.hdpath.Bip44CoinType;
import com.gallelin.net.ServerEndpointType;

/**
 * Displays an address, with a link to the block explorer.
 */
public class AddressLabel extends GenericBlockExplorerLabel {

   private Address address;

   public AddressLabel(Context context) {
      super(context);
   }

   public AddressLabel(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public AddressLabel(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   @Override
   protected String getLinkText() {
      return this.address.toString();
   }

   @Override
   protected String getFormattedLinkText() {
      // Uses the same text as the plain link, with no extra formatting.
      return getLinkText();
   }

   @Override
   protected String getLinkURL(BlockExplorer blockExplorer) {
      // Requests the Tor form of the URL only when the manager's Tor mode is ONLY_TOR.
      return blockExplorer.getUrl(this.address,
              MbwManager.getInstance(getContext()).getTorMode() == ServerEndpointType.Types.ONLY_TOR);
   }

   public void setAddress(Address address) {
      this.address = address;
      update_ui();
      setHandler(MbwManager.getInstance(getContext())._blockExplorerManager.getBlockExplorer());
   }

   public void setAddress(Bip44CoinType type, Address address, boolean addTxParam) {
      this.address = address;
      update_ui();
      setHandler(MbwManager.getInstance(getContext()).
              getBlockExplorer(type, addTxParam));
   }

   public Address getAddress() {
      return this.address;
   }

}
