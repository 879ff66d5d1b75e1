/*
 * Opens HTTPS connections whose trust rests on one certificate fingerprint instead of the
 * platform's trust store. The inherited openConnection builds the URL and sets the timeouts; for
 * an HTTPS URL this class then installs a socket factory whose trust manager hashes the server's
 * own certificate and compares it with the stored pin, and a host name check that accepts every
 * name. The socket factory is built lazily, once, under the object's lock, and every later
 * connection reuses it. A URL that does not yield an HttpsURLConnection comes back with no pin
 * applied.
 */
package com.gallelin.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A server reached over HTTPS whose certificate is pinned: the connection is trusted only when the
 * SHA-1 fingerprint of the server's own certificate equals the one given here (colon separated
 * hex, as "EB:4C:..."), whoever signed it.
 */
public class HttpsEndpoint extends HttpEndpoint {
    private final String _certificateThumbprint;
    /**
     * Null until the first HTTPS connection; only getSocketFactory sets it.
     */
    private SSLSocketFactory _socketFactory;

    public HttpsEndpoint(String baseUrlString, String certificateThumbprint) {
        super(baseUrlString);
        // Normalised once so checkServerTrusted can compare with a plain equals: "eb:4c:01"
        // becomes "EB4C01", the same uppercase, separator-free form the trust manager builds.
        _certificateThumbprint = certificateThumbprint.replace(":", "").toUpperCase(Locale.US);
    }

    public String getCertificateThumbprint() {
        return _certificateThumbprint;
    }

    @Override
    public HttpURLConnection openConnection(String path) throws IOException {
        HttpURLConnection connection = super.openConnection(path);
        // An "http:" base URL gives a plain HttpURLConnection, which skips this block and carries
        // no pin.
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(getSocketFactory());
            // The pin replaces the name check: a certificate with the pinned fingerprint is the server.
            https.setHostnameVerifier((hostname, session) -> true);
        }
        return connection;
    }

    private synchronized SSLSocketFactory getSocketFactory() throws IOException {
        if (_socketFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers and a null random source leave those to the platform; the
                // pinning manager is the only trust manager, so no issuer chain is checked.
                context.init(null, new TrustManager[]{new PinningTrustManager()}, null);
                _socketFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                // Wrapped so callers only handle IOException; WapiClient treats an IOException
                // from openConnection as an unreachable server and moves to the next endpoint.
                throw new IOException(e);
            }
        }
        return _socketFactory;
    }

    private class PinningTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Always thrown, since this context only makes outgoing connections.
            throw new CertificateException("Client certificates are not used");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("No server certificate");
            }
            String actual;
            try {
                // Only chain[0], the server's own certificate, is hashed; any intermediate
                // certificates sent with it play no part.
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded());
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // Masking turns a negative byte into 0..255 so each byte gives exactly two
                    // digits, e.g. byte -21 gives 235 and so "EB".
                    sb.append(String.format(Locale.US, "%02X", b & 0xff));
                }
                actual = sb.toString();
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            if (!actual.equals(_certificateThumbprint)) {
                // The exception aborts the handshake, so openConnection's caller sees it as an
                // IOException when the connection is used.
                throw new CertificateException("Server certificate " + actual + " does not match the pinned " + _certificateThumbprint);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array: no issuer is accepted on its own merit.
            return new X509Certificate[0];
        }
    }
}
