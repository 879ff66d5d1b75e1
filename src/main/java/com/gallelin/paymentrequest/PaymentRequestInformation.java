package com.gallelin.paymentrequest;

import com.mrd.bitlib.model.OutputList;

import java.io.Serializable;

/**
 * What a verified payment request asks for: the outputs to pay, the merchant's details and, when
 * the request was signed with a certificate that checked out, who signed it.
 */
public class PaymentRequestInformation implements Serializable {
    private final OutputList _outputs;
    private final PaymentDetails _paymentDetails;
    private final PkiVerificationData _pkiVerificationData;

    /**
     * @param pkiVerificationData null when the request carries no valid signature
     */
    public PaymentRequestInformation(OutputList outputs, PaymentDetails paymentDetails, PkiVerificationData pkiVerificationData) {
        _outputs = outputs;
        _paymentDetails = paymentDetails;
        _pkiVerificationData = pkiVerificationData;
    }

    public OutputList getOutputs() {
        return _outputs;
    }

    public PaymentDetails getPaymentDetails() {
        return _paymentDetails;
    }

    public PkiVerificationData getPkiVerificationData() {
        return _pkiVerificationData;
    }

    /**
     * A request may leave the amount to the payer; then all its outputs are zero.
     */
    public boolean hasAmount() {
        return _outputs.getTotalAmount() > 0;
    }

    public boolean hasValidSignature() {
        return _pkiVerificationData != null;
    }

    public boolean isExpired() {
        // An expiry time of 0 means the request does not expire.
        return _paymentDetails.expires != 0 && System.currentTimeMillis() / 1000 > _paymentDetails.expires;
    }

    public static class PaymentDetails implements Serializable {
        public final String memo;
        /** creation and expiry time in seconds since 1970 */
        public final long time;
        public final long expires;
        public final String paymentUrl;

        public PaymentDetails(String memo, long time, long expires, String paymentUrl) {
            this.memo = memo;
            this.time = time;
            this.expires = expires;
            this.paymentUrl = paymentUrl;
        }
    }

    public static class PkiVerificationData implements Serializable {
        /** the subject name of the certificate that signed the request */
        public final String displayName;

        public PkiVerificationData(String displayName) {
            this.displayName = displayName;
        }
    }
}
