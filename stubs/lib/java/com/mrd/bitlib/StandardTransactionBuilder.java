// Stands in for bitlib's StandardTransactionBuilder: coin selection, change and fee for legacy P2PKH spends.
package com.mrd.bitlib;

import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.model.OutputList;
import com.mrd.bitlib.model.ScriptOutput;
import com.mrd.bitlib.model.TransactionOutput;
import com.mrd.bitlib.model.UnspentTransactionOutput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StandardTransactionBuilder {

    /** Outputs below this many satoshis are dust: refused as payments, dropped as change. */
    public static final long MINIMUM_OUTPUT_VALUE = 546;

    public static class InsufficientFundsException extends Exception {
        private static final long serialVersionUID = 1L;
        public final long sending;
        public final long fee;

        public InsufficientFundsException(long sending, long fee) {
            super("Insufficient funds to send " + sending + " with fee " + fee);
            this.sending = sending;
            this.fee = fee;
        }
    }

    public static class OutputTooSmallException extends Exception {
        private static final long serialVersionUID = 1L;
        public final long value;

        public OutputTooSmallException(long value) {
            super("An output of " + value + " is below " + MINIMUM_OUTPUT_VALUE);
            this.value = value;
        }
    }

    public static class UnableToBuildTransactionException extends Exception {
        private static final long serialVersionUID = 1L;

        public UnableToBuildTransactionException(String message) {
            super(message);
        }
    }

    /** The chosen funding outputs and the outputs (change last) of a transaction yet to be signed. */
    public static class UnsignedTransaction implements Serializable {
        private static final long serialVersionUID = 1L;

        private final TransactionOutput[] outputs;
        private final UnspentTransactionOutput[] funding;
        private final NetworkParameters network;

        public UnsignedTransaction(List<TransactionOutput> outputs, List<UnspentTransactionOutput> funding,
                                   NetworkParameters network) {
            this.outputs = outputs.toArray(new TransactionOutput[0]);
            this.funding = funding.toArray(new UnspentTransactionOutput[0]);
            this.network = network;
        }

        public UnspentTransactionOutput[] getFundingOutputs() {
            return funding.clone();
        }

        public TransactionOutput[] getOutputs() {
            return outputs.clone();
        }

        public int getLockTime() {
            return 0;
        }

        public NetworkParameters getNetwork() {
            return network;
        }

        public long calculateFee() {
            long in = 0;
            for (UnspentTransactionOutput u : funding) {
                in += u.value;
            }
            long out = 0;
            for (TransactionOutput o : outputs) {
                out += o.value;
            }
            return in - out;
        }

        @Override
        public String toString() {
            return "UnsignedTransaction inputs=" + Arrays.toString(funding) + " outputs=" + Arrays.toString(outputs)
                    + " fee=" + calculateFee();
        }
    }

    private final NetworkParameters network;
    private final List<TransactionOutput> outputs = new ArrayList<>();

    public StandardTransactionBuilder(NetworkParameters network) {
        this.network = network;
    }

    public void addOutput(Address address, long value) throws OutputTooSmallException {
        addOutput(new TransactionOutput(value, ScriptOutput.fromAddress(address)));
    }

    public void addOutput(TransactionOutput output) throws OutputTooSmallException {
        if (output.value < MINIMUM_OUTPUT_VALUE) {
            throw new OutputTooSmallException(output.value);
        }
        outputs.add(output);
    }

    public void addOutputs(OutputList list) throws OutputTooSmallException {
        for (TransactionOutput output : list) {
            addOutput(output);
        }
    }

    /** Size in bytes of a signed legacy transaction spending P2PKH inputs. */
    public static int estimateTransactionSize(int inputs, int outputs) {
        return 10 + 148 * inputs + 34 * outputs;
    }

    /** {@code feePerKb} satoshis per 1000 bytes, rounded up. */
    public static long estimateFee(int inputs, int outputs, long feePerKb) {
        return (feePerKb * estimateTransactionSize(inputs, outputs) + 999) / 1000;
    }

    /**
     * Picks the largest unspent outputs first (ties by txid, then index) until they pay the outputs
     * and the fee; adds a change output last when the rest is not dust, else leaves the rest to the
     * fee. The same inventory, outputs and fee rate always give the same transaction.
     * {@code keyRing} is not used (callers pass null).
     */
    public UnsignedTransaction createUnsignedTransaction(Collection<UnspentTransactionOutput> inventory,
                                                         Address changeAddress, Object keyRing,
                                                         NetworkParameters network, long feePerKb)
            throws InsufficientFundsException, OutputTooSmallException, UnableToBuildTransactionException {
        if (outputs.isEmpty()) {
            throw new UnableToBuildTransactionException("No outputs to pay");
        }
        if (feePerKb < 0) {
            throw new UnableToBuildTransactionException("Negative fee rate " + feePerKb);
        }
        long sending = 0;
        for (TransactionOutput output : outputs) {
            sending += output.value;
        }
        List<UnspentTransactionOutput> sorted = new ArrayList<>(inventory);
        Collections.sort(sorted, new Comparator<UnspentTransactionOutput>() {
            @Override
            public int compare(UnspentTransactionOutput a, UnspentTransactionOutput b) {
                if (a.value != b.value) {
                    return a.value > b.value ? -1 : 1;
                }
                int byHash = a.outPoint.hash.compareTo(b.outPoint.hash);
                return byHash != 0 ? byHash : Integer.compare(a.outPoint.index, b.outPoint.index);
            }
        });

        List<UnspentTransactionOutput> funding = new ArrayList<>();
        long found = 0;
        for (UnspentTransactionOutput utxo : sorted) {
            funding.add(utxo);
            found += utxo.value;
            long feeWithoutChange = estimateFee(funding.size(), outputs.size(), feePerKb);
            if (found < sending + feeWithoutChange) {
                continue;
            }
            List<TransactionOutput> all = new ArrayList<>(outputs);
            long change = found - sending - estimateFee(funding.size(), outputs.size() + 1, feePerKb);
            if (change >= MINIMUM_OUTPUT_VALUE) {
                if (changeAddress == null) {
                    throw new UnableToBuildTransactionException("Change is due but there is no change address");
                }
                all.add(new TransactionOutput(change, ScriptOutput.fromAddress(changeAddress)));
            }
            // The result carries no signing requests and keyRing plays no part, unlike bitlib,
            // where each funding output's public key is looked up in the key ring to build them.
            return new UnsignedTransaction(all, funding, network != null ? network : this.network);
        }
        throw new InsufficientFundsException(sending, estimateFee(Math.max(1, funding.size()), outputs.size(), feePerKb));
    }
}
