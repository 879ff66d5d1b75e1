/*
 * Routes each request by path to the gas file, the two token HTML pages or the JSON API, and
 * builds every answer from the shared EthLedger and a fixed ETH price in USD.
 */
package com.zenmebex.dcent.host.server;

import com.sun.net.httpserver.HttpExchange;

import org.jsoup.nodes.Entities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Host stand-in for the Etherscan JSON API ("/api"), the Etherscan token pages the app reads with
 * Jsoup ("/web/tokens", "/web/token/C") and the ethgasstation price file ("/gas/..."), answered
 * from one EthLedger.
 */
final class EtherscanService extends Service {
    private static final int TOKENS_PER_PAGE = 25;

    private final EthLedger ledger;
    private final BigDecimal ethUsd;

    EtherscanService(EthLedger ledger, BigDecimal ethUsd) {
        this.ledger = ledger;
        this.ethUsd = ethUsd;
    }

    @Override
    void serve(HttpExchange exchange, String path) throws Exception {
        if (path.startsWith("/gas")) {
            // ethgasstation gives gwei times ten
            BigDecimal tenthGwei = new BigDecimal(ledger.gasPrice).movePointLeft(8);
            Map<String, Object> gas = new LinkedHashMap<>();
            // safeLow and fast are fixed halves and doubles of the ledger's single gas price
            // rather than market readings, and the wait-time fields of the real ethgasstation file
            // are absent.
            gas.put("safeLow", tenthGwei.multiply(BigDecimal.valueOf(0.5)).toPlainString());
            gas.put("average", tenthGwei.toPlainString());
            gas.put("fast", tenthGwei.multiply(BigDecimal.valueOf(2)).toPlainString());
            gas.put("blockNum", ledger.block);
            json(exchange, gas);
        } else if (path.startsWith("/web/tokens")) {
            Map<String, String> q = params(exchange);
            send(exchange, 200, "text/html", q.containsKey("p") ? searchPage(q.get("q"), Integer.parseInt(q.get("p"))) : infoPage(q.get("q")));
        } else if (path.startsWith("/web/token/")) {
            send(exchange, 200, "text/html", tokenPage(path.substring("/web/token/".length())));
        } else {
            json(exchange, api(params(exchange)));
        }
    }

    /**
     * Paging, sorting, block-range and tag parameters are not read, so each list comes whole and
     * oldest first, unlike Etherscan, which honours them.
     */
    private Map<String, Object> api(Map<String, String> q) {
        String action = q.getOrDefault("action", "");
        String address = q.get("address");
        Map<String, Object> answer = new LinkedHashMap<>();
        if ("proxy".equals(q.get("module"))) {
            answer.put("jsonrpc", "2.0");
            answer.put("id", 1);
            if (action.equals("eth_getTransactionCount")) {
                answer.put("result", "0x" + Long.toHexString(ledger.account(address).nonce));
            } else if (action.equals("eth_sendRawTransaction")) {
                try {
                    answer.put("result", ledger.broadcast(q.get("hex")).hash);
                } catch (EthLedger.Rejected e) {
                    answer.put("error", Map.of("code", -32000, "message", e.getMessage()));
                }
            } else {
                // Only the nonce and broadcast proxy calls are answered; real Etherscan also
                // serves calls such as eth_getBalance and eth_call.
                answer.put("error", Map.of("code", -32601, "message", "unsupported action " + action));
            }
            return answer;
        }
        Object result;
        switch ("account".equals(q.get("module")) ? action : "") {
            case "balancemulti":
                List<Map<String, String>> balances = new ArrayList<>();
                for (String a : address.split(",")) {
                    balances.add(Map.of("account", a, "balance", ledger.account(a).balance.toString()));
                }
                result = balances;
                break;
            case "balance":
                result = ledger.account(address).balance.toString();
                break;
            case "tokenbalance":
                EthLedger.Token token = ledger.token(q.get("contractaddress"));
                result = token == null ? "0" : token.balanceOf(address).toString();
                break;
            case "txlist":
            case "txlistinternal": // the ledger has no contract-internal transfers
            case "tokentx":
                List<Map<String, String>> txs = new ArrayList<>();
                if (!action.equals("txlistinternal")) {
                    for (EthLedger.Tx tx : ledger.history(address, action.equals("tokentx") ? q.get("contractaddress") : null)) {
                        txs.add(entry(tx, action.equals("tokentx") ? ledger.token(tx.to) : null));
                    }
                }
                answer.put("status", txs.isEmpty() ? "0" : "1");
                answer.put("message", txs.isEmpty() ? "No transactions found" : "OK");
                answer.put("result", txs);
                return answer;
            default:
                answer.put("status", "0");
                answer.put("message", "NOTOK");
                answer.put("result", "Error! Missing Or invalid Module name");
                return answer;
        }
        answer.put("status", "1");
        answer.put("message", "OK");
        answer.put("result", result);
        return answer;
    }

    private Map<String, String> entry(EthLedger.Tx tx, EthLedger.Token token) {
        Map<String, String> e = new LinkedHashMap<>();
        e.put("blockNumber", String.valueOf(tx.blockNumber));
        e.put("timeStamp", String.valueOf(tx.timeStamp));
        e.put("hash", tx.hash);
        e.put("nonce", String.valueOf(tx.nonce));
        e.put("from", tx.from);
        if (token != null) {
            String[] transfer = tx.transfer();
            e.put("contractAddress", tx.to);
            e.put("to", transfer[0]);
            e.put("value", transfer[1]);
            e.put("tokenName", token.name);
            e.put("tokenSymbol", token.symbol);
            e.put("tokenDecimal", String.valueOf(token.decimals));
        } else {
            e.put("to", tx.to);
            e.put("value", tx.value.toString());
            e.put("isError", String.valueOf(tx.isError));
            e.put("txreceipt_status", tx.isError == 0 ? "1" : "0");
        }
        e.put("gas", String.valueOf(tx.gas));
        e.put("gasPrice", tx.gasPrice.toString());
        e.put("gasUsed", String.valueOf(tx.gasUsed));
        e.put("input", tx.input);
        e.put("confirmations", String.valueOf(ledger.block - tx.blockNumber + 1));
        return e;
    }

    /** The search page for one contract: name, symbol and decimals each after an angle icon. */
    private String infoPage(String contract) {
        EthLedger.Token token = ledger.token(contract);
        StringBuilder html = new StringBuilder("<html><body><p><i class=\"fa fa-angle-right\"></i> Token Search</p>");
        if (token == null) {
            return html.append("<p>There are no matching entries</p></body></html>").toString();
        }
        html.append("<p><i class=\"fa fa-angle-right\"></i> Name = ").append(Entities.escape(token.name)).append("<br>")
                .append("<i class=\"fa fa-angle-right\"></i> Symbol = ").append(Entities.escape(token.symbol)).append("<br>")
                .append("<i class=\"fa fa-angle-right\"></i> Decimals = ").append(token.decimals).append("</p>");
        return html.append("</body></html>").toString();
    }

    /** One page of the tokens whose name or symbol contains the keyword, by contract. */
    private String searchPage(String keyword, int page) {
        List<String> found = new ArrayList<>();
        String k = keyword == null ? "" : keyword.toLowerCase(Locale.US);
        synchronized (ledger) {
            for (Map.Entry<String, EthLedger.Token> t : ledger.tokens.entrySet()) {
                if (t.getValue().name.toLowerCase(Locale.US).contains(k) || t.getValue().symbol.toLowerCase(Locale.US).contains(k)) {
                    found.add(t.getKey());
                }
            }
        }
        found.sort(null);
        StringBuilder html = new StringBuilder("<html><body><table><thead><tr><th>Contract</th><th>Name</th><th>Symbol</th><th>Decimals</th><th>Site</th></tr></thead><tbody>");
        for (int i = (page - 1) * TOKENS_PER_PAGE; i >= 0 && i < Math.min(found.size(), page * TOKENS_PER_PAGE); i++) {
            EthLedger.Token t = ledger.token(found.get(i));
            html.append("<tr><td><a href=\"/token/").append(found.get(i)).append("\">").append(found.get(i)).append("</a></td><td>")
                    .append(Entities.escape(t.name)).append("</td><td>").append(Entities.escape(t.symbol)).append("</td><td>")
                    .append(t.decimals).append("</td><td>").append(t.site == null ? "" : Entities.escape(t.site)).append("</td></tr>");
        }
        return html.append("</tbody></table></body></html>").toString();
    }

    /** The token page: value per token (when priced) and the official site (when known). */
    private String tokenPage(String contract) {
        EthLedger.Token token = ledger.token(contract);
        // Only the value-per-token and official-site rows are produced; the real token page
        // carries many more.
        StringBuilder html = new StringBuilder("<html><body><div id=\"ContentPlaceHolder1_divSummary\"><table>");
        if (token != null && token.priceUsd != null && token.priceUsd.signum() > 0) {
            html.append("<tr id=\"ContentPlaceHolder1_tr_valuepertoken\"><td>Value per token:</td><td>$")
                    .append(String.format(Locale.US, "%,.2f", token.priceUsd)).append(" @ ")
                    .append(token.priceUsd.divide(ethUsd, 6, RoundingMode.HALF_UP).toPlainString()).append(" Eth</td></tr>");
        }
        if (token != null && token.site != null) {
            html.append("<tr id=\"ContentPlaceHolder1_tr_officialsite_1\"><td>Official site:</td><td><a href=\"")
                    .append(Entities.escape(token.site)).append("\">").append(Entities.escape(token.site)).append("</a></td></tr>");
        }
        return html.append("</table></div></body></html>").toString();
    }
}
