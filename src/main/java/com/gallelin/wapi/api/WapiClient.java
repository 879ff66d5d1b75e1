/*
 * Implements each Wapi call as an HTTP POST of JSON, sent through one private call method that all
 * the public methods delegate to with a call name and result class. call serializes the request
 * once, then tries endpoints from the shared ServerEndpoints cursor; only an IOException before a
 * status code arrives advances the cursor, so later calls start at the endpoint that last
 * answered. A non-200 status or an unreadable body ends the call at once with
 * ERROR_CODE_INTERNAL_SERVER_ERROR and no further endpoints are tried. createObjectMapper supplies
 * the string forms of the bitlib types that both request bodies and answers rely on.
 */
package com.gallelin.wapi.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.OutPoint;
import com.mrd.bitlib.util.HexUtils;
import com.mrd.bitlib.util.Sha256Hash;
import com.gallelin.net.HttpEndpoint;
import com.gallelin.net.ServerEndpoints;
import com.gallelin.wapi.api.request.BroadcastTransactionRequest;
import com.gallelin.wapi.api.request.CheckTransactionsRequest;
import com.gallelin.wapi.api.request.GetTransactionsRequest;
import com.gallelin.wapi.api.request.QueryTransactionInventoryRequest;
import com.gallelin.wapi.api.request.QueryUnspentOutputsRequest;
import com.gallelin.wapi.api.response.BroadcastTransactionResponse;
import com.gallelin.wapi.api.response.CheckTransactionsResponse;
import com.gallelin.wapi.api.response.GetTransactionsResponse;
import com.gallelin.wapi.api.response.MinerFeeEstimationResponse;
import com.gallelin.wapi.api.response.QueryTransactionInventoryResponse;
import com.gallelin.wapi.api.response.QueryUnspentOutputsResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Wapi over HTTP and JSON: each call is a POST of the request as JSON to
 * {endpoint}/wapi/{call name}, answered by {"errorCode": 0, "r": {...}}. Hashes, addresses and
 * byte arrays travel as strings (hex, Base58, hex), an outpoint as "txid:index". When a server
 * cannot be reached the next endpoint is tried; when none can, the call gives
 * ERROR_CODE_NO_SERVER_CONNECTION.
 */
public class WapiClient implements Wapi {
    /**
     * Appended to the endpoint's base URL, then the call name, e.g. "/wapi/getTransactions".
     */
    private static final String PATH = "/wapi/";

    /**
     * Shared cursor: switching here also changes which endpoint other users of the same
     * ServerEndpoints see as current.
     */
    private final ServerEndpoints _endpoints;
    private final WapiLogger _logger;
    /**
     * Built once and reused by every call.
     */
    private final ObjectMapper _mapper;

    public WapiClient(ServerEndpoints endpoints, WapiLogger logger) {
        _endpoints = endpoints;
        _logger = logger;
        _mapper = createObjectMapper();
    }

    @Override
    public WapiResponse<QueryTransactionInventoryResponse> queryTransactionInventory(QueryTransactionInventoryRequest request) {
        return call("queryTransactionInventory", request, QueryTransactionInventoryResponse.class);
    }

    @Override
    public WapiResponse<GetTransactionsResponse> getTransactions(GetTransactionsRequest request) {
        return call("getTransactions", request, GetTransactionsResponse.class);
    }

    @Override
    public WapiResponse<QueryUnspentOutputsResponse> queryUnspentOutputs(QueryUnspentOutputsRequest request) {
        return call("queryUnspentOutputs", request, QueryUnspentOutputsResponse.class);
    }

    @Override
    public WapiResponse<BroadcastTransactionResponse> broadcastTransaction(BroadcastTransactionRequest request) {
        return call("broadcastTransaction", request, BroadcastTransactionResponse.class);
    }

    @Override
    public WapiResponse<CheckTransactionsResponse> checkTransactions(CheckTransactionsRequest request) {
        return call("checkTransactions", request, CheckTransactionsResponse.class);
    }

    @Override
    public WapiResponse<MinerFeeEstimationResponse> getMinerFeeEstimations() {
        // The empty map serializes to "{}", so this call still sends a JSON object body.
        return call("getMinerFeeEstimations", Collections.emptyMap(), MinerFeeEstimationResponse.class);
    }

    @Override
    public WapiLogger getLogger() {
        return _logger;
    }

    /**
     * Returns rather than throws in every case; callers find failures in the response's error
     * code.
     */
    private <T> WapiResponse<T> call(String function, Object request, Class<T> resultClass) {
        byte[] body;
        try {
            // Serialized before any connection is opened, so a request that cannot be written
            // fails with ERROR_CODE_INVALID_ARGUMENT and touches no server.
            body = _mapper.writeValueAsBytes(request);
        } catch (IOException e) {
            return WapiResponse.error(ERROR_CODE_INVALID_ARGUMENT, e.getMessage());
        }
        // Without the parametric type the generic field r would be read as a plain map rather than
        // resultClass.
        JavaType type = _mapper.getTypeFactory().constructParametricType(WapiResponse.class, resultClass);
        // Every endpoint gets one try, starting with the current one.
        for (int i = 0; i < _endpoints.getSize(); i++) {
            // Re-read on each pass because a failure below has just moved the cursor to the next
            // endpoint.
            HttpEndpoint endpoint = _endpoints.getCurrentEndpoint();
            HttpURLConnection connection = null;
            try {
                connection = endpoint.openConnection(PATH + function);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Closing the stream completes the request body before getResponseCode waits for
                // the answer.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                // A connect or read timeout here throws IOException and so counts as an
                // unreachable server.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    _logger.logError("Wapi " + function + " at " + endpoint + " answered HTTP " + status);
                    // The server answered, so no other endpoint is tried and the cursor stays on
                    // this one.
                    return WapiResponse.error(ERROR_CODE_INTERNAL_SERVER_ERROR, "HTTP status " + status);
                }
                try (InputStream in = connection.getInputStream()) {
                    // A success answer such as {"errorCode":0,"r":{...}} comes back as is; a
                    // server-sent error code is passed through to the caller unchanged.
                    return _mapper.readValue(in, type);
                } catch (IOException | RuntimeException e) {
                    // The server answered, so this is no reason to try another one: the answer
                    // broke off or had a value of the wrong form, e.g. a hash that is not 64 hex
                    // digits.
                    _logger.logError("Wapi " + function + " at " + endpoint + " gave an unreadable answer", e);
                    return WapiResponse.error(ERROR_CODE_INTERNAL_SERVER_ERROR, e.getMessage());
                }
            } catch (IOException e) {
                // Reached when opening, writing or waiting for the status fails; the loop then
                // tries the next endpoint.
                _logger.logError("Wapi " + function + " failed at " + endpoint + ": " + e.getMessage());
                _endpoints.switchToNextEndpoint();
            } finally {
                if (connection != null) {
                    // Runs on every path, including the early returns inside the try.
                    connection.disconnect();
                }
            }
        }
        // Reached only after getSize consecutive IOExceptions; with three endpoints starting at
        // index 1, the tries go to 1, 2 and 0, leaving the cursor back at 1 unless another thread
        // moved it.
        return WapiResponse.error(ERROR_CODE_NO_SERVER_CONNECTION, "no server answered " + function);
    }

    /**
     * The mapper with the string forms of the bitlib types; the server side may use it too.
     */
    public static ObjectMapper createObjectMapper() {
        // Each custom form below is a JSON string; a value of the wrong form while reading makes
        // call report ERROR_CODE_INTERNAL_SERVER_ERROR.
        SimpleModule module = new SimpleModule("wapi");
        module.addSerializer(Sha256Hash.class, new ToStringSerializer<>(Sha256Hash.class));
        module.addDeserializer(Sha256Hash.class, new StdDeserializer<Sha256Hash>(Sha256Hash.class) {
            @Override
            public Sha256Hash deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                // Written with toString and read back with fromString, so the two must stay
                // inverse.
                return Sha256Hash.fromString(p.getValueAsString());
            }
        });
        module.addSerializer(Address.class, new ToStringSerializer<>(Address.class));
        module.addDeserializer(Address.class, new StdDeserializer<Address>(Address.class) {
            @Override
            public Address deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                Address address = Address.fromString(p.getValueAsString());
                if (address == null) {
                    // Address.fromString gives null for text it cannot parse; this turns that into
                    // a mapping error instead of a null field.
                    throw ctxt.weirdStringException(p.getValueAsString(), Address.class, "not an address");
                }
                return address;
            }
        });
        module.addSerializer(OutPoint.class, new StdSerializer<OutPoint>(OutPoint.class) {
            @Override
            public void serialize(OutPoint value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                // E.g. a hash followed by ":1" for output 1 of that transaction.
                gen.writeString(value.hash + ":" + value.index);
            }
        });
        module.addDeserializer(OutPoint.class, new StdDeserializer<OutPoint>(OutPoint.class) {
            @Override
            public OutPoint deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                String text = p.getValueAsString();
                // The first colon splits the text, so the hash part must hold none.
                int colon = text.indexOf(':');
                if (colon < 0) {
                    throw ctxt.weirdStringException(text, OutPoint.class, "expected txid:index");
                }
                // A non-numeric index throws NumberFormatException, a RuntimeException that call
                // also catches and reports.
                return new OutPoint(Sha256Hash.fromString(text.substring(0, colon)), Integer.parseInt(text.substring(colon + 1)));
            }
        });
        module.addSerializer(byte[].class, new StdSerializer<byte[]>(byte[].class) {
            @Override
            public void serialize(byte[] value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                // Replaces Jackson's default Base64 form for every byte array, e.g. a raw
                // transaction.
                gen.writeString(HexUtils.toHex(value));
            }
        });
        module.addDeserializer(byte[].class, new StdDeserializer<byte[]>(byte[].class) {
            @Override
            public byte[] deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                return HexUtils.toBytes(p.getValueAsString());
            }
        });
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(module);
        // Fields the server adds that these classes lack are skipped instead of failing the whole
        // answer.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * Used for the types whose toString is their wire form.
     */
    private static class ToStringSerializer<T> extends StdSerializer<T> {
        ToStringSerializer(Class<T> type) {
            super(type);
        }

        @Override
        public void serialize(T value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeString(value.toString());
        }
    }
}
