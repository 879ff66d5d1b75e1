package com.zenmebex.dcent.wallet.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenmebex.dcent.host.TestSeed;
import com.zenmebex.dcent.host.server.Servers;
import com.zenmebex.dcent.wallet.network.vo.Erc20TokenVO;
import com.zenmebex.dcent.wallet.network.vo.Erc20TransactionDisplayVO;
import com.zenmebex.dcent.wallet.network.vo.EthereumTransactionDisplayVO;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.RawTransaction;
import org.web3j.utils.Numeric;

/** EtherscanAPI and RskAPI against the local server stand-in, whose ledger holds the test seed's accounts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EtheApiStandInTest {
    private static final String ETH = TestSeed.address("m/44'/60'/0'/0/0");
    private static final String OTHER = TestSeed.address("m/44'/60'/7'/0/0");
    private static final String TST = "0x7e57000000000000000000000000000000000001";
    private static final String KTT = "0x7e57000000000000000000000000000000000003";
    private static final String RSK_TESTNET = "m/44'/37310'/0'/0/0";

    interface Request {
        void send(Callback callback) throws Exception;
    }

    @Before
    public void startServer() {
        Servers.start();
    }

    private static JSONObject call(Request request) throws Exception {
        CompletableFuture<String> body = new CompletableFuture<>();
        request.send(new Callback() {
            @Override
            public void onFailure(Call call, java.io.IOException e) {
                body.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws java.io.IOException {
                body.complete(response.body().string());
            }
        });
        return new JSONObject(body.get(10, TimeUnit.SECONDS));
    }

    private static <T> T search(java.util.function.Consumer<EtheAPI.OnTokenSearchListener<T>> request) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        request.accept(result::complete);
        return result.get(10, TimeUnit.SECONDS);
    }

    private static String sign(String path, long chainId, BigInteger nonce, String to, BigInteger value, String data) {
        RawTransaction raw = RawTransaction.createTransaction(nonce, BigInteger.valueOf(20_000_000_000L), BigInteger.valueOf(90000), to, value, data);
        return Numeric.toHexString(org.web3j.crypto.TransactionEncoder.signMessage(raw, chainId, Credentials.create(TestSeed.key(path))));
    }

    private static BigInteger nonce(EtheAPI api, String address) throws Exception {
        return Numeric.toBigInt(call(cb -> api.getNonceForAddress(address, cb)).getString("result"));
    }

    @Test
    public void etherscanBalancesHistoryAndTokenPages() throws Exception {
        EtherscanAPI api = EtherscanAPI.getInstance(false);
        String unknown = TestSeed.address("m/44'/60'/3'/0/0");
        JSONObject balances = call(cb -> api.getBalances(Arrays.asList(ETH, unknown), cb));
        assertEquals("1298560000000000000", ResponseParser.parseAccountsBalance(balances.toString()).get(ETH));
        assertEquals("0", ResponseParser.parseAccountsBalance(balances.toString()).get(unknown));

        try (Response history = api.getNormalTransactions(ETH)) {
            List<EthereumTransactionDisplayVO> txs = ResponseParser.parseTransactions(EthereumTransactionDisplayVO.class, history.body().string(), (byte) 18);
            assertEquals(3, txs.size());
            assertEquals(new BigInteger("1500000000000000000"), txs.get(0).getAmountNative());
        }
        try (Response tokenHistory = api.getTokenContractTransactions(ETH, TST)) {
            assertEquals(2, ResponseParser.parseTransactions(Erc20TransactionDisplayVO.class, tokenHistory.body().string(), (byte) 18).size());
        }
        try (Response empty = api.getNormalTransactions(unknown)) {
            assertTrue(ResponseParser.parseTransactions(EthereumTransactionDisplayVO.class, empty.body().string(), (byte) 18).isEmpty());
        }
        assertEquals("150000000000000000000", ResponseParser.parseTokenBalance(call(cb -> api.getTokenBalance(ETH, TST, cb)).toString()));
        assertEquals(200f, Float.valueOf(call(api::getGasPrice).optString("average")), 0.001f);

        Erc20TokenVO token = EtheApiStandInTest.<Erc20TokenVO>search(l -> api.getTokenInfomation(TST, l));
        assertEquals("TST", token.getSymbol());
        assertNull(EtheApiStandInTest.<Erc20TokenVO>search(l -> api.getTokenInfomation(OTHER, l)));
        assertEquals(1, EtheApiStandInTest.<List<Erc20TokenVO>>search(l -> api.getTokenList("sample", new AtomicBoolean(), l)).size());
        assertTrue(api.isTokenExistPrice(TST) && api.isTokenExistOfficialSite(TST));
        assertTrue(!api.isTokenExistPrice("0x7e57000000000000000000000000000000000002"));
    }

    @Test
    public void etherscanBroadcastMovesValueAndTokensAndRefusesAReplay() throws Exception {
        EtherscanAPI kovan = EtherscanAPI.getInstance(true);
        BigInteger nonce = nonce(kovan, ETH);
        String payment = sign("m/44'/60'/0'/0/0", 42, nonce, OTHER, BigInteger.TEN.pow(17), "");
        String hash = call(cb -> kovan.forwardTransaction(payment, cb)).optString("result");
        assertEquals(66, hash.length());
        assertEquals(nonce.add(BigInteger.ONE), nonce(kovan, ETH));

        String transfer = "0xa9059cbb" + Numeric.toHexStringNoPrefixZeroPadded(Numeric.toBigInt(OTHER), 64)
                + Numeric.toHexStringNoPrefixZeroPadded(BigInteger.TEN.pow(18), 64);
        String tokenTx = sign("m/44'/60'/0'/0/0", 42, nonce.add(BigInteger.ONE), KTT, BigInteger.ZERO, transfer);
        assertEquals(66, call(cb -> kovan.forwardTransaction(tokenTx, cb)).optString("result").length());
        assertEquals("1000000000000000000", ResponseParser.parseTokenBalance(call(cb -> kovan.getTokenBalance(OTHER, KTT, cb)).toString()));

        JSONObject replay = call(cb -> kovan.forwardTransaction(payment, cb));
        assertEquals("", replay.optString("result"));
        assertEquals("nonce too low", replay.getJSONObject("error").getString("message"));
    }

    @Test
    public void rskBalancesTokensBroadcastAndChainCheck() throws Exception {
        RskAPI main = RskAPI.getInstance(false);
        String rsk = TestSeed.address("m/44'/137'/0'/0/0");
        assertEquals(new BigInteger("50000000000000000"), Numeric.toBigInt(call(cb -> main.getBalances(Arrays.asList(rsk), cb)).getString("result")));
        assertEquals(new BigInteger("12000000000000000000"),
                Numeric.toBigInt(call(cb -> main.getTokenBalance(rsk, "0x2acc95758f8b5f583470ba265eb685a8f45fc9d5", cb)).getString("result")));
        List<Erc20TokenVO> tokens = EtheApiStandInTest.<List<Erc20TokenVO>>search(l -> main.getTokenList(rsk, new AtomicBoolean(), l));
        assertEquals("Token A", tokens.get(0).getTokenName());

        RskAPI testnet = RskAPI.getInstance(true);
        String from = TestSeed.address(RSK_TESTNET);
        BigInteger nonce = nonce(testnet, from);
        String hash = call(cb -> testnet.forwardTransaction(sign(RSK_TESTNET, 31, nonce, OTHER, BigInteger.TEN.pow(15), ""), cb)).getString("result");
        String found = EtheApiStandInTest.<List<String>>search(l -> testnet.getTransactions(Arrays.asList(hash), l::onSearchComplete)).get(0);
        assertEquals("0x38d7ea4c68000", new JSONObject(found).getString("value"));

        JSONObject wrongChain = call(cb -> testnet.forwardTransaction(sign(RSK_TESTNET, 30, nonce.add(BigInteger.ONE), OTHER, BigInteger.ONE, ""), cb));
        assertEquals("invalid chain id for signer", wrongChain.getJSONObject("error").getString("message"));
    }
}
