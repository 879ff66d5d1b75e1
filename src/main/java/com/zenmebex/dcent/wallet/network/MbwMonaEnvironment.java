/*
 * Supplies the wallet's Monacoin production settings: network parameters, one-entry endpoint sets
 * for the lt and wapi services, and two block explorers with address and transaction URL prefixes.
 */
package com.zenmebex.dcent.wallet.network;

import com.zenmebex.dcent.wallet.MbwEnvironment;
import com.zenmebex.dcent.wallet.util.BlockExplorer;
import com.mrd.bitlib.model.NetworkParameters;
import com.gallelin.net.HttpEndpoint;
import com.gallelin.net.HttpsEndpoint;
import com.gallelin.net.ServerEndpoints;

import java.util.ArrayList;
import java.util.List;

public class MbwMonaEnvironment extends MbwEnvironment {
    /**
     * Static and shared, so every instance of this environment returns the same endpoint objects.
     */
    private static final ServerEndpoints prodnetLtEndpoints = new ServerEndpoints(new HttpEndpoint[]{
            ServerUrl.endpoint("lt.mona", "https://lt20.gallelin.com/ltprodnet", "EB:4C:27:A5:A3:8B:DF:E1:34:60:0A:97:57:3F:FA:FF:43:E0:EA:67")}, 0);
    private static final ServerEndpoints prodnetWapiEndpoints = new ServerEndpoints(new HttpEndpoint[]{
            ServerUrl.endpoint("wapi.mona", "https://mona.insight.monaco-ex.org/insight-api-monacoin", "F6:B3:7A:42:5D:F4:3F:36:D8:73:36:27:3D:56:FA:98:37:E1:1A:03")}, 0);

    /**
     * An anonymous ArrayList subclass filled by an instance initializer when the class loads.
     */
    private static final ArrayList<BlockExplorer> prodnetExplorerClearEndpoints = new ArrayList<BlockExplorer>() {
        {
            add(new BlockExplorer("BPY", "BitPay", "https://mona.insight.monaco-ex.org/insight/address/", "https://mona.insight.monaco-ex.org/insight/tx/", null, null));
            add(new BlockExplorer("BCI", "bchain.info", "https://bchain.info/MONA/addr/", "https://bchain.info/MONA/tx/", null, null));
        }
    };

    @Override
    public NetworkParameters getNetwork() {
        return NetworkParameters.monaNetwork;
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
        // Returns a new list each call, so callers can reorder or edit it without changing the
        // static one.
        return new ArrayList<>(prodnetExplorerClearEndpoints);
    }
}
