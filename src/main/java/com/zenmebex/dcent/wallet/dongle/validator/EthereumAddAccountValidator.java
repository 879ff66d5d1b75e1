/*
 * Allows an account only when the EtheApiManager instance chosen for the coin type reports at
 * least one normal or at least one internal transaction for the address.
 */
package com.zenmebex.dcent.wallet.dongle.validator;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.network.EtheApiManager;
import com.zenmebex.dcent.wallet.network.ResponseParser;
import com.zenmebex.dcent.wallet.network.vo.EthereumTransactionDisplayVO;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

class EthereumAddAccountValidator implements AddAccountValidator {
    @Override
    public boolean isAllowAddAccount(CoinType coinType, String address){
        // Both lookups always run, since each result is computed before the OR is taken.
        final boolean existNormalTransaction = isExistTransaction(address, false, coinType);
        final boolean existInternalTransaction = isExistTransaction(address, true, coinType);
        return existNormalTransaction || existInternalTransaction;
    }

    private boolean isExistTransaction(final String address, final boolean internal, final CoinType coinType){
        try {
            Response response;
            if(internal)
                response = EtheApiManager.getApiInstance(coinType).getInternalTransactions(address);
            else
                response = EtheApiManager.getApiInstance(coinType).getNormalTransactions(address);

            if(response.isSuccessful()){
                // The byte flag passed to the parser is 1 for internal and 0 for normal
                // transactions.
                List<EthereumTransactionDisplayVO> list = new ArrayList<>(ResponseParser.parseTransactions(EthereumTransactionDisplayVO.class, response.body().string(), internal ? (byte) 1 : (byte) 0));
                if(list.size() > 0){
                    return true;
                }else{
                    return false;
                }
            }else{
                // An unsuccessful response is closed without reading its body.
                response.close();
                return false;
            }
        }catch (Exception e) {
            return false;
        }
    }
}
