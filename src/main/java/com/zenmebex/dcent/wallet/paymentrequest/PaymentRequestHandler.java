/*
 * Turns a BIP70 payment request into a PaymentRequestInformation wrapped in a handler with a
 * random id. fromUri downloads the bytes under a size cap and passes them to
 * fromRawPaymentRequest. That method walks the outer protobuf fields and has verifySignature check
 * any X.509 signature, with isTrusted checking the chain. It then walks the embedded details,
 * turning each output through addOutput into an amount and an address. Network errors, malformed
 * bytes, wrong networks and bad signatures all surface as a PaymentRequestException with a short
 * message. The only mutable state is the merchant memo, set before the handler is handed on.
 */
package com.zenmebex.dcent.wallet.paymentrequest;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.zenmebex.dcent.wallet.util.BitcoinUri;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.model.OutputList;
import com.mrd.bitlib.model.ScriptOutput;
import com.gallelin.paymentrequest.PaymentRequestInformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A BIP70 payment request: fetched from the "r" URL of a payment URI or given as raw bytes,
 * parsed (PaymentRequest / PaymentDetails / Output protobuf messages) and, when signed with an
 * X.509 certificate, checked against the device's trusted certificates.
 */
public class PaymentRequestHandler {
    private static final String MIME_PAYMENT_REQUEST = "application/bitcoin-paymentrequest";
    /**
     * Byte cap, checked both while downloading and on raw input; one byte more than this rejects
     * the request.
     */
    private static final int MAX_REQUEST_SIZE = 50000;

    /**
     * Random per instance, so two handlers for the same request still get distinct cache keys.
     */
    private final String mId = UUID.randomUUID().toString();
    private final PaymentRequestInformation mInformation;
    private String mMerchantMemo;

    private PaymentRequestHandler(PaymentRequestInformation information) {
        mInformation = information;
    }

    /** The key this handler is kept under in MbwManager's background objects cache. */
    public String getId() {
        return mId;
    }

    public PaymentRequestInformation getPaymentRequestInformation() {
        return mInformation;
    }

    /** A request that was read and has not expired. */
    public boolean hasValidPaymentRequest() {
        // Expiry is asked at each call, so a request that was valid when loaded can become invalid
        // later.
        return mInformation != null && !mInformation.isExpired();
    }

    public String getMerchantMemo() {
        return mMerchantMemo;
    }

    public void setMerchantMemo(String merchantMemo) {
        mMerchantMemo = merchantMemo;
    }

    /** Fetches the request the URI's "r" parameter points to (blocking: not on the UI thread). */
    public static PaymentRequestHandler fromUri(BitcoinUri uri, NetworkParameters network) throws PaymentRequestException {
        if (uri.callbackURL == null) {
            throw new PaymentRequestException("no payment request URL");
        }
        HttpURLConnection connection = null;
        try {
            // A non-HTTP URL gives a connection that is not an HttpURLConnection. The resulting
            // ClassCastException is caught below and reported like an I/O failure.
            connection = (HttpURLConnection) new URL(uri.callbackURL).openConnection();
            connection.setRequestProperty("Accept", MIME_PAYMENT_REQUEST);
            // Connecting and reading each wait at most 15 seconds, so a silent server ends the
            // fetch with an exception instead of holding the background thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new PaymentRequestException("HTTP " + connection.getResponseCode());
            }
            return fromRawPaymentRequest(readLimited(connection.getInputStream()), network);
        } catch (IOException | ClassCastException e) {
            // Some exceptions carry no message; toString then still supplies at least the
            // exception class name.
            throw new PaymentRequestException(e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on success, on an HTTP error
                // and on an exception alike.
                connection.disconnect();
            }
        }
    }

    public static PaymentRequestHandler fromRawPaymentRequest(byte[] raw, NetworkParameters network) throws PaymentRequestException {
        // Null input is rejected with the same message as oversize input.
        if (raw == null || raw.length > MAX_REQUEST_SIZE) {
            throw new PaymentRequestException("payment request too large");
        }
        try {
            // PaymentRequest
            Integer version = null;
            String pkiType = "none";
            ByteString pkiData = ByteString.EMPTY;
            ByteString serializedDetails = null;
            ByteString signature = ByteString.EMPTY;
            CodedInputStream in = CodedInputStream.newInstance(raw);
            // readTag returns 0 at the end of the input, which ends the loop. The field number is
            // the tag shifted right by three bits, and the low three bits are the wire type. So
            // tag 34 (0x22) is field 4, length-delimited, which holds the serialized details.
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                switch (tag >>> 3) {
                    case 1: version = in.readUInt32(); break;
                    case 2: pkiType = in.readString(); break;
                    case 3: pkiData = in.readBytes(); break;
                    case 4: serializedDetails = in.readBytes(); break;
                    case 5: signature = in.readBytes(); break;
                    // Unknown fields are skipped, not rejected, so input carrying extra fields
                    // still parses.
                    default: in.skipField(tag);
                }
            }
            if (serializedDetails == null) {
                throw new PaymentRequestException("no payment details");
            }
            // A missing version is accepted; only an explicit value other than 1 is rejected.
            if (version != null && version != 1) {
                throw new PaymentRequestException("unknown payment details version " + version);
            }
            // Runs before the details are parsed, so a signature mismatch rejects the request
            // before any output is read.
            PaymentRequestInformation.PkiVerificationData pki = verifySignature(version, pkiType, pkiData, serializedDetails, signature);

            // PaymentDetails
            String networkName = "main";
            OutputList outputs = new OutputList();
            // Creation time and expiry default to 0, which the verify screen treats as absent.
            // Both are read there as seconds.
            long time = 0;
            long expires = 0;
            String memo = null;
            String paymentUrl = null;
            in = CodedInputStream.newInstance(serializedDetails.toByteArray());
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                switch (tag >>> 3) {
                    case 1: networkName = in.readString(); break;
                    case 2: addOutput(outputs, in.readBytes(), network); break;
                    case 3: time = in.readUInt64(); break;
                    case 4: expires = in.readUInt64(); break;
                    case 5: memo = in.readString(); break;
                    case 6: paymentUrl = in.readString(); break;
                    default: in.skipField(tag);
                }
            }
            boolean testRequest = networkName.equals("test");
            // Only "main" and "test" are known names, and the name must match the network the
            // caller passed. "test" on the production network makes testRequest true but isTestnet
            // false, so it throws. Any other name, such as "regtest", throws as well.
            if (!testRequest && !networkName.equals("main") || testRequest != network.isTestnet()) {
                throw new PaymentRequestException("payment request for network " + networkName);
            }
            // A request must ask for at least one payment; addOutput has already thrown for any
            // output it could not turn into an address.
            if (outputs.isEmpty()) {
                throw new PaymentRequestException("no outputs");
            }
            return new PaymentRequestHandler(new PaymentRequestInformation(outputs,
                    new PaymentRequestInformation.PaymentDetails(memo, time, expires, paymentUrl), pki));
        } catch (IOException e) {
            // PaymentRequestExceptions thrown above pass through unchanged; only protobuf read
            // errors become this generic message.
            throw new PaymentRequestException("malformed payment request");
        }
    }

    /** Output: amount (1, satoshis), script (2). Only scripts with an address can be paid. */
    private static void addOutput(OutputList outputs, ByteString message, NetworkParameters network) throws IOException, PaymentRequestException {
        long amount = 0;
        byte[] script = null;
        CodedInputStream in = CodedInputStream.newInstance(message.toByteArray());
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            switch (tag >>> 3) {
                case 1: amount = in.readUInt64(); break;
                case 2: script = in.readByteArray(); break;
                default: in.skipField(tag);
            }
        }
        // A missing script, or one that yields no address, rejects the whole request instead of
        // dropping just that output.
        ScriptOutput scriptOutput = script == null ? null : ScriptOutput.fromScriptBytes(script);
        Address address = scriptOutput == null ? null : scriptOutput.getAddress(network);
        // readUInt64 returns a Java long, so an amount above Long.MAX_VALUE arrives negative and
        // is refused here. An amount of zero is allowed.
        if (address == null || amount < 0) {
            throw new PaymentRequestException("unsupported output");
        }
        outputs.add(amount, address);
    }

    /**
     * Null for an unsigned request or one whose certificate chain the device does not trust; a
     * signature that does not match its certificate makes the request invalid.
     */
    private static PaymentRequestInformation.PkiVerificationData verifySignature(Integer version, String pkiType, ByteString pkiData,
                                                                                  ByteString serializedDetails, ByteString signature) throws IOException, PaymentRequestException {
        String algorithm;
        if (pkiType.equals("x509+sha256")) {
            // The prefix is completed below with the key's algorithm: an RSA key gives
            // SHA256withRSA and an EC key gives SHA256withECDSA.
            algorithm = "SHA256with";
        } else if (pkiType.equals("x509+sha1")) {
            algorithm = "SHA1with";
        } else if (pkiType.equals("none")) {
            return null;
        } else {
            throw new PaymentRequestException("unknown signature type " + pkiType);
        }
        List<X509Certificate> chain = new ArrayList<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            CodedInputStream in = CodedInputStream.newInstance(pkiData.toByteArray());
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                // Each occurrence of field 1 of the PKI data holds one DER certificate, and the
                // first one is used as the leaf. Other fields are skipped.
                if (tag >>> 3 == 1) {
                    chain.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(in.readByteArray())));
                } else {
                    in.skipField(tag);
                }
            }
            if (chain.isEmpty()) {
                throw new PaymentRequestException("no certificate");
            }
            // The signed bytes are the request with an empty signature field.
            ByteArrayOutputStream unsigned = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(unsigned);
            // The fields are re-encoded in order 1 to 5, with the signature field present but
            // empty and the version only if it was present. These bytes match what was signed when
            // the sender used the same encoding.
            if (version != null) {
                out.writeUInt32(1, version);
            }
            out.writeString(2, pkiType);
            out.writeBytes(3, pkiData);
            out.writeBytes(4, serializedDetails);
            out.writeBytes(5, ByteString.EMPTY);
            out.flush();
            X509Certificate leaf = chain.get(0);
            // Java signature providers name EC signatures ECDSA, hence the replacement in the key
            // algorithm name.
            Signature verifier = Signature.getInstance(algorithm + leaf.getPublicKey().getAlgorithm().replace("EC", "ECDSA"));
            verifier.initVerify(leaf.getPublicKey());
            verifier.update(unsigned.toByteArray());
            if (!verifier.verify(signature.toByteArray())) {
                throw new PaymentRequestException("the signature does not match the certificate");
            }
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new PaymentRequestException("unreadable signature: " + e.getMessage());
        }
        // A correct signature from an untrusted chain is not an error. The request stays usable
        // but carries no verification data, just like an unsigned one.
        return isTrusted(chain) ? new PaymentRequestInformation.PkiVerificationData(commonName(chain.get(0))) : null;
    }

    private static boolean isTrusted(List<X509Certificate> chain) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates,
            // which become the PKIX trust anchors.
            tmf.init((KeyStore) null);
            Set<TrustAnchor> anchors = new HashSet<>();
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers()) {
                        anchors.add(new TrustAnchor(ca, null));
                    }
                }
            }
            PKIXParameters params = new PKIXParameters(anchors);
            // Validation covers the signatures, validity dates and structure of the chain, without
            // revocation lookups.
            params.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X.509").generateCertPath(chain), params);
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /**
     * For a subject such as "CN=Shop,O=Org" this returns "Shop"; a subject without a CN part is
     * returned whole.
     */
    private static String commonName(X509Certificate certificate) {
        String name = certificate.getSubjectX500Principal().getName();
        for (String part : name.split(",")) {
            if (part.trim().startsWith("CN=")) {
                return part.trim().substring(3);
            }
        }
        return name;
    }

    private static byte[] readLimited(InputStream in) throws IOException, PaymentRequestException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream. With 4096-byte reads, the thirteenth full read
        // brings the total to 53248 bytes, above the cap, and stops the download.
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
            if (out.size() > MAX_REQUEST_SIZE) {
                throw new PaymentRequestException("payment request too large");
            }
        }
        return out.toByteArray();
    }

    public static class PaymentRequestException extends Exception {
        public PaymentRequestException(String message) {
            super(message);
        }
    }
}
