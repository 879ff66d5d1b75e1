/*
 * Supplies the testnet counterparts of the production settings that the MbwEnvironment base
 * exposes: test network parameters, one testnet endpoint each for the two server services, and two
 * testnet block explorers. Everything is a static constant created at class load. The getters hand
 * out these shared objects, except the explorer list, which is copied on every call.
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
 * Bitcoin testnet settings: network parameters, server endpoints and block explorers.
 */
public class MbwTestEnvironment extends MbwEnvironment {
    private static final ServerEndpoints testnetLtEndpoints = new ServerEndpoints(new HttpEndpoint[]{
            new HttpEndpoint(ServerUrl.of("lt.testnet", "https://lt20.gallelin.com/lttestnet"))}, 0);
    private static final ServerEndpoints testnetWapiEndpoints = new ServerEndpoints(new HttpEndpoint[]{
            new HttpEndpoint(ServerUrl.of("wapi.testnet", "https://wapi.gallelin.com/wapitestnet"))}, 0);

    /**
     * Filled by an instance initialiser of an anonymous ArrayList subclass. Nothing outside
     * getBlockExplorerList reads it, and that method only reads it to copy it.
     */
    private static final ArrayList<BlockExplorer> testnetExplorerClearEndpoints = new ArrayList<BlockExplorer>() {
        {
            add(new BlockExplorer("BCY", "BlockCypher", "https://live.blockcypher.com/btc-testnet/address/", "https://live.blockcypher.com/btc-testnet/tx/", null, null));
            add(new BlockExplorer("SBT", "smartbit", "https://testnet.smartbit.com.au/address/", "https://testnet.smartbit.com.au/tx/", null, null));
        }
    };

    @Override
    public NetworkParameters getNetwork() {
        return NetworkParameters.testNetwork;
    }

    @Override
    public ServerEndpoints getLtEndpoints() {
        return testnetLtEndpoints;
    }

    @Override
    public ServerEndpoints getWapiEndpoints() {
        return testnetWapiEndpoints;
    }

    @Override
    public List<BlockExplorer> getBlockExplorerList() {
        // Copying keeps caller edits away from the static list, so every call starts from the same
        // two explorers in the same order.
        return new ArrayList<>(testnetExplorerClearEndpoints);
    }
}
