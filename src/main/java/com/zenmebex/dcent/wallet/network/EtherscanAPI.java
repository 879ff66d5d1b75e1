/*
 * Reads Ethereum account, transaction, balance and token data for one network, mainnet or a
 * testnet, from Etherscan's JSON API and by scraping its web pages. getInstance caches one
 * instance per testnet flag and is the only place that builds the OkHttp client, so the get and
 * post helpers need an instance obtained through it; a bare constructor call leaves mOkHttpClient
 * null. The token search methods scrape HTML on a new thread and call their listener exactly once
 * from a finally block, with null or a partial list on failure. API calls build a query URL or
 * form body and either enqueue it with the caller's Callback or block until a Response returns.
 */
package com.zenmebex.dcent.wallet.network;

import com.zenmebex.dcent.wallet.network.vo.Erc20TokenVO;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.validator.routines.UrlValidator;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class EtherscanAPI implements EtheAPI {
    private static final String ETHERSCAN_TOKEN = "YOUR_ETHERSCAN_API_KEY";
    private static final String ETHERSCAN_MAINNET = ServerUrl.of("etherscan.web", "https://etherscan.io");
    private static final String ETHERSCAN_ROPSTEN = "https://ropsten.etherscan.io";
    private static final String ETHERSCAN_KOVAN = ServerUrl.of("etherscan.web.kovan", "https://kovan.etherscan.io");
    private static final String ETHERSCAN_API_MAINNET = ServerUrl.of("etherscan.api", "https://api.etherscan.io");
    private static final String ETHERSCAN_API_ROPSTEN = "https://api-ropsten.etherscan.io";
    private static final String ETHERSCAN_API_KOVAN = ServerUrl.of("etherscan.api.kovan", "https://api-kovan.etherscan.io");

    private static final int CHAIN_ID_MAINNET = 1;
    private static final int CHAIN_ID_ROPSTEN = 3;
    private static final int CHAIN_ID_KOVAN = 42;

    public static final int MAX_RETRY_CNT = 3;

    private final int chainId;
    private String webPageUrl;
    /**
     * requestUrl is the API host behind every api?module= call, while webPageUrl is the site host
     * that is scraped and returned as the explorer URI.
     */
    private String requestUrl;

    /**
     * Package-private and assigned only in getInstance.
     */
    OkHttpClient mOkHttpClient;
    /**
     * Keyed by the testnet flag, so it holds at most two instances.
     */
    private static Map<Boolean, EtherscanAPI> sApiMap = new HashMap<>();

    /**
     * Repeated calls with the same flag return the same object and client, with 10 s connect and
     * write timeouts and a 30 s read timeout.
     */
    public static EtherscanAPI getInstance(boolean isTestnenet) {
        EtherscanAPI api = sApiMap.get(isTestnenet);
        if (api == null) {
            api = new EtherscanAPI(isTestnenet);

            api.mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            sApiMap.put(isTestnenet, api);
        }
        return api;
    }

    /**
     * true selects the Kovan site and API hosts and chain id 42; false selects the mainnet hosts
     * and chain id 1.
     */
    public EtherscanAPI(boolean isTestnenet) {
        if (isTestnenet) {
            webPageUrl = ETHERSCAN_KOVAN;
            requestUrl = ETHERSCAN_API_KOVAN;
            chainId = CHAIN_ID_KOVAN;
        } else {
            webPageUrl = ETHERSCAN_MAINNET;
            requestUrl = ETHERSCAN_API_MAINNET;
            chainId = CHAIN_ID_MAINNET;
        }
    }

    @Override
    public String getExplorerURI() {
        return webPageUrl;
    }

    @Override
    public int getChainId() {
        return chainId;
    }

    @Override
    public void getTokenInfomation(String contract, OnTokenSearchListener<Erc20TokenVO> listener) {
        Runnable r = () -> {
            Erc20TokenVO token = null;
            try {
                String tokenName, symbol, decimals;

                // Searches the site for the contract and expects detail lines marked by
                // angle-right icons, each followed by a text node of the form key = value.
                Document doc = Jsoup.connect(String.format("%s/tokens?q=%s", webPageUrl, contract)).get();
                Elements desc = doc.select(".fa.fa-angle-right");
                Iterator<Element> iter = desc.iterator();
                // The first icon match is skipped, and the next three give name, symbol and
                // decimals in that order. Each value is the text between the first and second '=',
                // trimmed, so "Decimals = 18" yields "18".
                iter.next();
                tokenName = ((TextNode) iter.next().nextSibling()).text().split("=")[1].trim();
                symbol = ((TextNode) iter.next().nextSibling()).text().split("=")[1].trim();
                decimals = ((TextNode) iter.next().nextSibling()).text().split("=")[1].trim();

                token = new Erc20TokenVO();
                // The address is stored lowercased with the default locale, matching how
                // getTokenListProcess stores addresses.
                token.setTokenContractAddress(contract.toLowerCase(Locale.getDefault()));
                token.setTokenName(tokenName);
                token.setSymbol(symbol);
                token.setDecimals(Integer.parseInt(decimals));
            } catch (Exception e) {
                token = null;
            } finally {
                listener.onSearchComplete(token);
            }
        };

        // Each call starts a plain thread, so the listener runs on that thread and not on the
        // caller's.
        new Thread(r).start();
    }

    @Override
    public void getTokenList(String keyword, AtomicBoolean isCancelled, OnTokenSearchListener<List<Erc20TokenVO>> listener) {
        Runnable r = () -> {
            // One list gathers rows across all pages, so the listener still gets the earlier
            // pages' rows if a later page fails.
            List<Erc20TokenVO> tokenList = new ArrayList<>();
            int page = 0;
            boolean hasNext = true;

            try {
                // the first page is always fetched; cancellation is checked after each page
                while (hasNext && page >= 0) {
                    // Pages are numbered from 1.
                    page++;

                    try {
                        hasNext = getTokenListProcess(tokenList, keyword, page) && !isCancelled.get();
                    } catch (Exception e) {
                        hasNext = false;
                    }
                }
            } finally {
                listener.onSearchComplete(tokenList);
            }
        };

        new Thread(r).start();
    }

    /**
     * Scrapes one page of search results into result and reports whether another page may follow.
     */
    private boolean getTokenListProcess(List<Erc20TokenVO> result, String keyword, int page) throws IOException {
        String tokenName, tokenSymbol, tokenAddress, officialSite;
        int decimal;
        Erc20TokenVO token;

        Document doc = Jsoup.connect(String.format("%s/tokens?q=%s&p=%d", webPageUrl, keyword, page)).get();
        // If the page has no tbody, the resulting NullPointerException reaches getTokenList's
        // catch and ends paging.
        Element tbody = doc.selectFirst("tbody");
        Elements tr = tbody.getElementsByTag("tr");
        int count = tr.size();

        for (int i = 0; i < count; i++) {
            Elements td = tr.get(i).getElementsByTag("td");
            // Cells are read by position: address link text, name, symbol, decimals, official
            // site. A row with fewer cells throws, which abandons the rest of the page, but rows
            // added before it stay in result.
            Iterator<Element> iter = td.iterator();
            tokenAddress = iter.next().selectFirst("a").text();
            tokenName = iter.next().text();
            tokenSymbol = iter.next().text();
            decimal = Integer.parseInt(iter.next().text());
            officialSite = iter.next().text();

            token = new Erc20TokenVO();
            token.setTokenContractAddress(tokenAddress.toLowerCase(Locale.getDefault()));
            token.setTokenName(tokenName);
            token.setSymbol(tokenSymbol);
            token.setDecimals(decimal);
            token.setOfficialSite(officialSite);
            result.add(token);
        }

        // a full page of 25 rows means there may be more pages
        return count >= 25;
    }

    @Override
    public boolean isTokenExistPrice(String contract) {
        String price;

        try {
            // Runs synchronously on the caller's thread, so it blocks for the whole page download.
            Document doc = Jsoup.connect(String.format("%s/token/%s", webPageUrl, contract)).get();
            Element summary = doc.selectFirst("#ContentPlaceHolder1_divSummary");
            Element priceInfo = summary.selectFirst("#ContentPlaceHolder1_tr_valuepertoken");
            // Only the first text node of the row's second child is read. It is cut at '@', then
            // commas and dollar signs are stripped, so "$1,234.50 @ 0.5 Eth" becomes "1234.50".
            TextNode priceNode = priceInfo.child(1).textNodes().get(0);
            price = priceNode.toString();
            price = price.split("@")[0].replaceAll(",", "").replaceAll("\\$", "").trim();

            BigDecimal priceBigDecimal = new BigDecimal(price);
            // Returns true only for a parsed price above zero. A missing element or unparsable
            // text returns false through the catch.
            return (priceBigDecimal.compareTo(new BigDecimal("0")) > 0);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isTokenExistOfficialSite(String contract) {
        String officialSiteUri;

        try {
            Document doc = Jsoup.connect(String.format("%s/token/%s", webPageUrl, contract)).get();
            Element officialSiteInfo = doc.selectFirst("#ContentPlaceHolder1_tr_officialsite_1");
            // The first link's text is checked with commons-validator's default UrlValidator,
            // which accepts only http, https and ftp schemes.
            Elements link = officialSiteInfo.getElementsByTag("a");
            officialSiteUri = link.get(0).text().toString();

            UrlValidator urlValidator = UrlValidator.getInstance();
        return urlValidator.isValid(officialSiteUri);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asynchronous form of the call: the Callback receives the reply on OkHttp's dispatcher
     * thread.
     */
    public void getInternalTransactions(String address, Callback callback) throws IOException {
        get(String.format("%s/api?module=account&action=txlistinternal&address=%s" +
                "&startblock=0&endblock=99999999&sort=asc" +
                "&apikey=%s", requestUrl, address, ETHERSCAN_TOKEN), callback);
    }

    @Override
    public Response getInternalTransactions(String address) throws IOException {
        // Blocking form, which runs on the caller's thread. The caller owns the returned Response
        // and must close it.
        return get(String.format("%s/api?module=account&action=txlistinternal&address=%s" +
                "&startblock=0&endblock=99999999&sort=asc" +
                "&apikey=%s", requestUrl, address, ETHERSCAN_TOKEN));
    }

    public void getNormalTransactions(String address, Callback callback) throws IOException {
        get(String.format("%s/api?module=account&action=txlist&address=%s" +
                "&startblock=0&endblock=99999999&sort=asc" +
                "&apikey=%s", requestUrl, address, ETHERSCAN_TOKEN), callback);
    }

    @Override
    public Response getNormalTransactions(String address) throws IOException {
        return get(String.format("%s/api?module=account&action=txlist&address=%s" +
                "&startblock=0&endblock=99999999&sort=asc" +
                "&apikey=%s", requestUrl, address, ETHERSCAN_TOKEN));
    }

    /**
     * Returns only the first 100 token transfers, because the query fixes page=1 and offset=100.
     */
    public void getTokenContractTransactions(String address, String tokenContract, Callback callback) throws IOException {
        get(String.format("%s/api?module=account&action=tokentx&contractaddress=%s&address=%s&page=1&offset=100&sort=asc&apikey=%s"
                , requestUrl, tokenContract, address, ETHERSCAN_TOKEN), callback);
    }

    public Response getTokenContractTransactions(String address, String tokenContract) throws IOException {
        return get(String.format("%s/api?module=account&action=tokentx&contractaddress=%s&address=%s&page=1&offset=100&sort=asc&apikey=%s"
                , requestUrl, tokenContract, address, ETHERSCAN_TOKEN));
    }

    /**
     * Retrieves gas price estimates from ethgasstation.
     */
    @Override
    public void getGasPrice(Callback callback) throws IOException {
        get(ServerUrl.of("ethgasstation", "https://ethgasstation.info/json/ethgasAPI.json"), callback);
    }

    /**
     * Estimates the gas needed for a transaction to the given address.
     */
    public void getGasLimitEstimate(String address, Callback callback) throws IOException {
        get(String.format("%s/api?module=proxy&action=eth_estimateGas&to=%s&value=0xff22&gasPrice=0x051da038cc&gas=0xffffff" +
                "&apikey=%s", requestUrl, address, ETHERSCAN_TOKEN), callback);
    }

    /**
     * Gets the Ether balance of a single address.
     */
    public void getBalance(String address, Callback callback) throws IOException {
        get(String.format("%s/api?module=account&action=balance&address=%s&apikey=%s", requestUrl, address, ETHERSCAN_TOKEN), callback);
    }

    /**
     * Gets the Ether balances of several addresses in a single call.
     */
    @Override
    public void getBalances(List<String> addressList, Callback callback) throws IOException {
        // Joins the addresses with commas, so [a, b, c] becomes "a,b,c" and an empty list sends an
        // empty address field.
        StringBuilder string = new StringBuilder();
        for (int count = 0, size = addressList.size(); count < size; ) {
            string.append(addressList.get(count++));
            if (count != size)
                string.append(",");
        }

        Map<String, String> attr = new HashMap<>();
        attr.put("module", "account");
        attr.put("action", "balancemulti");
        attr.put("address", string.toString());
        attr.put("apikey", ETHERSCAN_TOKEN);

        // Sent as a form POST to /api, not as query parameters.
        post(requestUrl.concat("/api"), attr, callback);
    }

    @Override
    public void getTokenBalance(String address, String tokenAddress, Callback callback) throws IOException {
        Map<String, String> attr = new HashMap<>();
        attr.put("module", "account");
        attr.put("action", "tokenbalance");
        attr.put("address", address);
        attr.put("contractaddress", tokenAddress);
        attr.put("apikey", ETHERSCAN_TOKEN);

        post(requestUrl.concat("/api"), attr, callback);
    }

    /**
     * Gets the transaction count (nonce) of an address.
     */
    @Override
    public void getNonceForAddress(String address, Callback callback) throws IOException {
        get(String.format("%s/api?module=proxy&action=eth_getTransactionCount&address=%s&tag=latest" +
                "&apikey=%s", requestUrl, address, ETHERSCAN_TOKEN), callback);
    }

    /**
     * Broadcasts a signed raw transaction.
     */
    @Override
    public void forwardTransaction(String rawHex, Callback callback) throws IOException {
        // The signed transaction travels in the hex form field of a POST.
        Map<String, String> attr = new HashMap<>();
        attr.put("module", "proxy");
        attr.put("action", "eth_sendRawTransaction");
        attr.put("hex", rawHex);
        attr.put("apikey", ETHERSCAN_TOKEN);

        post(requestUrl.concat("/api"), attr, callback);
    }

    public void getPriceExchangeRate(List<String> currencyTickers, Callback callback) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Joins the tickers the same way, so ["USD", "KRW"] becomes tsyms=USD,KRW, priced against
        // fsym=ETH.
        for (int count = 0, size = currencyTickers.size(); count < size; ) {
            builder.append(currencyTickers.get(count++));

            if (count != size) {
                builder.append(",");
            }
        }

        String url = String.format("https://min-api.cryptocompare.com/data/price?fsym=ETH&tsyms=%s", builder.toString());
        url = String.format(url, builder.toString());
        get(url, callback);
    }

    /*********************************************************
     * Common Method
     * *******************************************************/
    public void get(String url, Callback callback) throws IOException {
        // Enqueues the call, and OkHttp invokes the callback on its own thread.
        Request request = new Request.Builder().url(url).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(callback);
    }

    private Response get(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Call call = mOkHttpClient.newCall(request);
        // Blocks until the reply arrives or a timeout throws IOException.
        return call.execute();
    }

    private void post(String url, Map<String, String> params, Callback callback) throws IOException {
        FormBody.Builder attr = new FormBody.Builder();
        // Each map entry becomes one form field; because the map is a HashMap, field order is
        // unspecified.
        for (String key : params.keySet()) {
            attr.add(key, params.get(key));
        }

        Request request = new Request.Builder().url(url).post(attr.build()).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(callback);
    }
}
