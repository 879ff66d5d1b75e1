/*
 * Supplies the production-network settings that the MbwEnvironment base exposes: the network
 * parameters, one endpoint each for the two server services, and two block explorers. All values
 * are static constants built once when the class loads. Each getter returns the same shared
 * instance every time, except the explorer list, which is copied on every call.
 */
package com.zenmebex.dcent.wallet;

import com.zenmebex.dcent.wallet.network.ServerUrl;
import com.zenmebex.dcent.wallet.util.BlockExplorer;
import com.mrd.bitlib.model.NetworkParameters;
import com.gallelin.net.HttpEndpoint;
import com.gallelin.net.ServerEndpoints;

import java.util.ArrayList;
import java.util.List;

/**
 * Production Bitcoin settings: network parameters, server endpoints and block explorers.
 */
public class MbwProdEnvironment extends MbwEnvironment {
    private static final ServerEndpoints prodnetLtEndpoints = new ServerEndpoints(new HttpEndpoint[]{
            new HttpEndpoint(ServerUrl.of("lt", "https://lt20.gallelin.com/ltprodnet"))}, 0);
    private static final ServerEndpoints prodnetWapiEndpoints = new ServerEndpoints(new HttpEndpoint[]{
            new HttpEndpoint(ServerUrl.of("wapi", "https://wapi.gallelin.com/wapi"))}, 0);

    /**
     * Double-brace initialisation builds an anonymous ArrayList subclass and fills it in its
     * instance initialiser. The list is private and is read only through the copy made in
     * getBlockExplorerList.
     */
    private static final ArrayList<BlockExplorer> prodnetExplorerClearEndpoints = new ArrayList<BlockExplorer>() {
        {
            add(new BlockExplorer("BCI", "blockchain.info", "https://blockchain.info/address/", "https://blockchain.info/tx/", null, null));
            add(new BlockExplorer("BCY", "BlockCypher", "https://live.blockcypher.com/btc/address/", "https://live.blockcypher.com/btc/tx/", null, null));
        }
    };

    @Override
    public NetworkParameters getNetwork() {
        return NetworkParameters.productionNetwork;
    }

    @Override
    public ServerEndpoints getLtEndpoints() {
        return prodnetLtEndpoints;
    }

    @Override
    public ServerEndpoints getWapiEndpoints() {
        return prodnetWapiEndpoints;
    }

    @Override
    public List<BlockExplorer> getBlockExplorerList() {
        // A new list on each call lets callers add, remove or reorder entries without touching the
        // shared static list, though the BlockExplorer objects inside are still shared.
        return new ArrayList<>(prodnetExplorerClearEndpoints);
    }
}
