/*
 * Chooses the network configuration for the wallet, either from the build flavor or from a BIP44
 * coin type. Each factory call builds a new concrete environment, whose subclasses supply network
 * parameters, server endpoints and block explorer lists. Input that matches no known case raises a
 * RuntimeException rather than returning null.
 */
package com.zenmebex.dcent.wallet;

import com.zenmebex.dcent.wallet.network.MbwMonaEnvironment;
import com.zenmebex.dcent.wallet.util.BlockExplorer;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.model.hdpath.Bip44CoinType;
import com.mrd.bitlib.model.hdpath.HdKeyPath;
import com.gallelin.net.ServerEndpoints;

import java.util.List;

public abstract class MbwEnvironment {
    static MbwEnvironment verifyEnvironment() {
        // Pick the environment from the build flavor
        switch (BuildConfig.FLAVOR) {
            case "btctestnet":
                return new MbwTestEnvironment();
            // The dcent and prodnet flavors share the production environment.
            case "dcent":
            case "prodnet":
                return new MbwProdEnvironment();
            default:
                throw new RuntimeException("No network has been specified");
        }
    }

    /**
     * Matches the coin type by equals against three known types: BTC prodnet, BTC testnet and
     * MONA.
     */
    static MbwEnvironment getEnvironment(Bip44CoinType coinType) {
        if(coinType.equals(HdKeyPath.BIP44_BTC_PRODNET)) {
            return new MbwProdEnvironment();
        } else
        if(coinType.equals(HdKeyPath.BIP44_BTC_TESTNET)) {
            return new MbwTestEnvironment();
        } else
        if(coinType.equals(HdKeyPath.BIP44_MONA)) {
            return new MbwMonaEnvironment();
        } else {
            throw new RuntimeException("Not supported environment");
        }
    }


    public abstract NetworkParameters getNetwork();

    public abstract ServerEndpoints getLtEndpoints();

    public abstract ServerEndpoints getWapiEndpoints();

    public abstract List<BlockExplorer> getBlockExplorerList();

}
