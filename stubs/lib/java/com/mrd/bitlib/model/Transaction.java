// Stands in for bitlib's Transaction: raw transaction parse, serialisation and txid.
package com.mrd.bitlib.model;

import com.mrd.bitlib.StandardTransactionBuilder.UnsignedTransaction;
import com.mrd.bitlib.util.Sha256Hash;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public class Transaction implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class TransactionParsingException extends Exception {
        private static final long serialVersionUID = 1L;

        public TransactionParsingException(String message) {
            super(message);
        }
    }

    public final int version;
    public final TransactionInput[] inputs;
    public final TransactionOutput[] outputs;
    public final int lockTime;
    /** Per-input witness stacks when parsed from the segwit form, else null. */
    private final byte[][][] witnesses;

    public Transaction(int version, TransactionInput[] inputs, TransactionOutput[] outputs, int lockTime) {
        this(version, inputs, outputs, lockTime, null);
    }

    private Transaction(int version, TransactionInput[] inputs, TransactionOutput[] outputs, int lockTime, byte[][][] witnesses) {
        this.version = version;
        this.inputs = inputs;
        this.outputs = outputs;
        this.lockTime = lockTime;
        this.witnesses = witnesses;
    }

    /** Version 1, one input per funding output with an empty script, the builder's outputs. */
    public static Transaction fromUnsignedTransaction(UnsignedTransaction unsigned) {
        UnspentTransactionOutput[] funding = unsigned.getFundingOutputs();
        TransactionInput[] inputs = new TransactionInput[funding.length];
        for (int i = 0; i < funding.length; i++) {
            inputs[i] = new TransactionInput(funding[i].outPoint, new byte[0], 0xFFFFFFFF);
        }
        return new Transaction(1, inputs, unsigned.getOutputs(), unsigned.getLockTime());
    }

    public static Transaction fromBytes(byte[] raw) throws TransactionParsingException {
        if (raw == null) {
            throw new TransactionParsingException("No transaction bytes");
        }
        Reader r = new Reader(raw);
        try {
            int version = r.int32();
            boolean segwit = r.remaining() >= 2 && raw[r.pos] == 0 && raw[r.pos + 1] == 1;
            if (segwit) {
                r.pos += 2;
            }
            TransactionInput[] inputs = new TransactionInput[r.count()];
            for (int i = 0; i < inputs.length; i++) {
                OutPoint outPoint = new OutPoint(new Sha256Hash(r.bytes(32)), r.int32());
                inputs[i] = new TransactionInput(outPoint, r.bytes(r.count()), r.int32());
            }
            TransactionOutput[] outputs = new TransactionOutput[r.count()];
            for (int i = 0; i < outputs.length; i++) {
                long value = r.int64();
                outputs[i] = new TransactionOutput(value, new ScriptOutput(r.bytes(r.count())));
            }
            byte[][][] witnesses = null;
            if (segwit) {
                witnesses = new byte[inputs.length][][];
                for (int i = 0; i < inputs.length; i++) {
                    witnesses[i] = new byte[r.count()][];
                    for (int j = 0; j < witnesses[i].length; j++) {
                        witnesses[i][j] = r.bytes(r.count());
                    }
                }
            }
            int lockTime = r.int32();
            if (r.remaining() != 0) {
                throw new TransactionParsingException("Trailing bytes after the transaction");
            }
            return new Transaction(version, inputs, outputs, lockTime, witnesses);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new TransactionParsingException("Transaction bytes end too early");
        }
    }

    /** The wire bytes (with the witness when it was parsed with one). */
    public byte[] toBytes() {
        return serialize(witnesses != null);
    }

    /** The txid: double SHA-256 of the bytes without witness. */
    public Sha256Hash getHash() {
        return Sha256Hash.doubleHash(serialize(false));
    }

    private byte[] serialize(boolean withWitness) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeLE(out, version, 4);
        if (withWitness) {
            out.write(0);
            out.write(1);
        }
        writeCount(out, inputs.length);
        for (TransactionInput input : inputs) {
            out.write(input.outPoint.hash.getBytes(), 0, 32);
            writeLE(out, input.outPoint.index, 4);
            writeCount(out, input.script.length);
            out.write(input.script, 0, input.script.length);
            writeLE(out, input.sequence, 4);
        }
        writeCount(out, outputs.length);
        for (TransactionOutput output : outputs) {
            writeLE(out, output.value, 8);
            byte[] script = output.script.getScriptBytes();
            writeCount(out, script.length);
            out.write(script, 0, script.length);
        }
        if (withWitness) {
            for (byte[][] stack : witnesses) {
                writeCount(out, stack.length);
                for (byte[] item : stack) {
                    writeCount(out, item.length);
                    out.write(item, 0, item.length);
                }
            }
        }
        writeLE(out, lockTime, 4);
        return out.toByteArray();
    }

    private static void writeLE(ByteArrayOutputStream out, long value, int size) {
        for (int i = 0; i < size; i++) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static void writeCount(ByteArrayOutputStream out, long n) {
        if (n < 0xfd) {
            out.write((int) n);
        } else if (n <= 0xffff) {
            out.write(0xfd);
            writeLE(out, n, 2);
        } else {
            out.write(0xfe);
            writeLE(out, n, 4);
        }
    }

    private static final class Reader {
        final byte[] data;
        int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        int remaining() {
            return data.length - pos;
        }

        long le(int size) {
            if (size > remaining()) {
                throw new ArrayIndexOutOfBoundsException();
            }
            long v = 0;
            for (int i = 0; i < size; i++) {
                v |= (data[pos++] & 0xffL) << (8 * i);
            }
            return v;
        }

        int int32() {
            return (int) le(4);
        }

        long int64() {
            return le(8);
        }

        /** A compact-size count, bounded by the bytes left so bad data cannot ask for huge arrays. */
        int count() throws TransactionParsingException {
            int first = (int) le(1);
            long n = first < 0xfd ? first : le(first == 0xfd ? 2 : first == 0xfe ? 4 : 8);
            if (n < 0 || n > remaining()) {
                throw new TransactionParsingException("Bad count " + n);
            }
            return (int) n;
        }

        byte[] bytes(int n) {
            if (n > remaining()) {
                throw new ArrayIndexOutOfBoundsException();
            }
            byte[] b = Arrays.copyOfRange(data, pos, pos + n);
            pos += n;
            return b;
        }
    }

    @Override
    public String toString() {
        return "Transaction " + getHash() + " in:" + inputs.length + " out:" + outputs.length;
    }
}
