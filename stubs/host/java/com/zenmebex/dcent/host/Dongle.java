/*
 * out() collects 64-byte packets, each a big-endian total, a big-endian block index and up to 56
 * payload bytes. Once the total is reached it passes the request to answer(), and the response is
 * cut back into such packets for in(). answer() dispatches on request_to and command, and parse
 * failures or exceptions become INVALID_FORMAT error responses. Signing runs as a session across
 * calls: for bitcoin, 160, 162 chunks per input, 163, then 164 hands out 512-byte blocks with
 * has_more; for ethereum, 0xA0, 0xA1 and 0xA3. Command 177 walks the stored accounts with a cursor
 * that wraps to 0.
 */
package com.zenmebex.dcent.host;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.model.OutPoint;
import com.mrd.bitlib.model.ScriptOutput;
import com.mrd.bitlib.model.Transaction;
import com.mrd.bitlib.model.TransactionInput;
import com.mrd.bitlib.model.TransactionOutput;
import com.mrd.bitlib.util.Sha256Hash;
import com.zenmebex.dcent.wam.proto.Bitcoin;
import com.zenmebex.dcent.wam.proto.Coin;
import com.zenmebex.dcent.wam.proto.Device;
import com.zenmebex.dcent.wam.proto.ERC20;
import com.zenmebex.dcent.wam.proto.Ethereum;
import com.zenmebex.dcent.wam.proto.General;
import com.zenmebex.dcent.wam.proto.Ripple;

import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.crypto.ECDSASignature;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.Sign;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.utils.Numeric;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the signing dongle itself: it reassembles the framed requests, parses General.request, answers each
 * (request_to, command) pair from TestSeed's keys and keeps the dongle's state (label, synced accounts, signing sessions).
 * DongleUsbRequestShadow and DongleGattShadow attach it behind Robolectric's USB and Bluetooth shadows.
 */
public class Dongle implements DongleUsbRequestShadow.Line {
    public static final String DEVICE_ID = "D2F4821300000001";
    public static final String FIRMWARE = "1.0.0";
    private static final int USB_PACKET = 64;
    private static final int USB_PAYLOAD = 56;
    private static final int SIGNED_BLOCK = 512;

    private String label = "DCENT";
    private final List<Coin.sync_account_info_req_parameter_t> accounts = new ArrayList<>();
    private int accountCursor;
    private Bitcoin.transaction_begin_req_parameter_t btcBegin;
    private ByteArrayOutputStream[] prevTxs;
    private List<byte[]> signedBlocks;
    private int signedCursor;
    private Ethereum.transaction_begin_req_parameter_t ethBegin;
    private ByteArrayOutputStream ethData;

    private ByteArrayOutputStream usbRequest;
    private int usbNextIdx;
    private final Deque<byte[]> usbReply = new ArrayDeque<>();

    /** An account the dongle already holds, as if synced by an earlier install (group and name upper-cased, as the app sends them). */
    public synchronized Dongle hold(String coinGroup, String coinName, String label, String addressPath) {
        accounts.add(Coin.sync_account_info_req_parameter_t.newBuilder().setTotalNum(accounts.size() + 1)
                .setAccountIdx(accounts.size()).setCoinGroup(coinGroup.toUpperCase(Locale.ROOT))
                .setCoinName(coinName.toUpperCase(Locale.ROOT)).setLabel(label).setBalance("0").setAddressPath(addressPath).build());
        return this;
    }

    public synchronized String getLabel() {
        return label;
    }

    public synchronized List<Coin.sync_account_info_req_parameter_t> getAccounts() {
        return new ArrayList<>(accounts);
    }

    // ---------------------------------------------------------------- USB framing (64-byte packets)

    /** A packet from the app: [BE total][BE block idx][56 bytes]; the last one completes the request. */
    @Override
    public synchronized void out(byte[] packet) {
        int total = readInt(packet, 0);
        int idx = readInt(packet, 4);
        if (idx == 0) {
            usbRequest = new ByteArrayOutputStream();
            usbNextIdx = 0;
        }
        if (usbRequest == null || idx != usbNextIdx || total <= 0) {
            usbRequest = null;
            queueUsb(error(0, General.error_code_t.LOWLEVEL_PROTOCOL, "block idx invalid"));
            return;
        }
        usbNextIdx++;
        usbRequest.write(packet, 8, Math.min(USB_PAYLOAD, total - usbRequest.size()));
        if (usbRequest.size() == total) {
            byte[] request = usbRequest.toByteArray();
            usbRequest = null;
            queueUsb(answer(request));
        }
    }

    /** The next reply packet; an all-zero packet when nothing is due (the app reads it as a broken transfer). */
    @Override
    public synchronized byte[] in() {
        byte[] packet = usbReply.poll();
        return packet != null ? packet : new byte[USB_PACKET];
    }

    private void queueUsb(byte[] reply) {
        for (int off = 0, idx = 0; off < reply.length; off += USB_PAYLOAD, idx++) {
            byte[] packet = new byte[USB_PACKET];
            writeInt(packet, 0, reply.length);
            writeInt(packet, 4, idx);
            System.arraycopy(reply, off, packet, 8, Math.min(USB_PAYLOAD, reply.length - off));
            usbReply.add(packet);
        }
    }

    // ---------------------------------------------------------------- protocol

    /** One serialized General.request in, one serialized General.response out. */
    public synchronized byte[] answer(byte[] raw) {
        General.request request;
        try {
            request = General.request.parseFrom(raw);
        } catch (Exception e) {
            return error(0, General.error_code_t.INVALID_FORMAT, "request does not parse");
        }
        int cmd = request.getBody().getCommand().getValue();
        ByteString p = request.getBody().getParameter();
        try {
            switch (request.getHeader().getRequestTo()) {
                case DEVICE:
                    return device(cmd, p);
                case COIN:
                    return coin(cmd, p);
                case BITCOIN:
                case BITCOIN_TESTNET:
                case MONACOIN:
                case MONACOIN_TESTNET:
                    return bitcoin(request.getHeader().getRequestTo(), cmd, p);
                case ETHEREUM:
                case RSK:
                case RSK_TESTNET:
                    return ethereum(cmd, p);
                case ERC20:
                case RRC20:
                case RRC20_TESTNET:
                    return cmd == 0xA0 ? erc20(ERC20.transaction_req_parameter_t.parseFrom(p)) : unknown(cmd);
                case RIPPLE:
                    return ripple(cmd, p);
                default:
                    return unknown(cmd);
            }
        } catch (Exception e) {
            return error(cmd, General.error_code_t.INVALID_FORMAT, String.valueOf(e.getMessage()));
        }
    }

    private byte[] device(int cmd, ByteString p) throws Exception {
        switch (cmd) {
            case 0xA0:
                Device.get_info_res_parameter_t.Builder info = Device.get_info_res_parameter_t.newBuilder()
                        .setDevid(DEVICE_ID).setFwVer(FIRMWARE).setKsmVer(FIRMWARE).setState(Device.state_t.SECURE)
                        .setFingerprint(Device.fingerprint_t.newBuilder().setMaxNum(2).setEnrolled(0)).setLabel(label);
                for (String coin : new String[]{"BITCOIN", "ETHEREUM", "ERC20", "RSK", "RRC20", "MONACOIN", "RIPPLE"}) {
                    info.addCoin(Device.coin_list_t.newBuilder().setName(coin));
                }
                return ok(cmd, info.build(), false);
            case 0xA2:
                label = Device.set_label_req_parameter_t.parseFrom(p).getLabel();
                return ok(cmd, null, false);
            case 0xD0:
                if (!String.join(" ", Device.init_wallet_req_parameter_t.parseFrom(p).getMnemonicList()).equals(TestSeed.MNEMONIC)) {
                    return error(cmd, General.error_code_t.NOT_SUPPORT, "only the test seed");
                }
                accounts.clear();
                return ok(cmd, null, false);
            default:
                return unknown(cmd);
        }
    }

    private byte[] coin(int cmd, ByteString p) throws Exception {
        switch (cmd) {
            case 176: {
                Coin.sync_account_info_req_parameter_t a = Coin.sync_account_info_req_parameter_t.parseFrom(p);
                for (int i = 0; i < accounts.size(); i++) {
                    Coin.sync_account_info_req_parameter_t old = accounts.get(i);
                    if (old.getCoinGroup().equals(a.getCoinGroup()) && old.getCoinName().equals(a.getCoinName())
                            && accountOf(old.getAddressPath()).equals(accountOf(a.getAddressPath()))) {
                        accounts.set(i, a);
                        return ok(cmd, null, false);
                    }
                }
                accounts.add(a);
                return ok(cmd, null, false);
            }
            case 177: {
                if (accounts.isEmpty()) {
                    return ok(cmd, Coin.get_account_info_res_parameter_t.newBuilder().setTotalNum(0).build(), false);
                }
                Coin.sync_account_info_req_parameter_t a = accounts.get(accountCursor);
                Coin.get_account_info_res_parameter_t res = Coin.get_account_info_res_parameter_t.newBuilder()
                        .setTotalNum(accounts.size()).setAccountIdx(accountCursor).setCoinGroup(a.getCoinGroup())
                        .setCoinName(a.getCoinName()).setLabel(a.getLabel()).setAddressPath(a.getAddressPath()).build();
                boolean more = ++accountCursor < accounts.size();
                if (!more) {
                    accountCursor = 0;
                }
                return ok(cmd, res, more);
            }
            case 178:
                return ok(cmd, Coin.extract_pubkey_res_parameter_t.newBuilder().setPubkey(ByteString.copyFrom(
                        TestSeed.pubKey(Coin.extract_pubkey_req_parameter_t.parseFrom(p).getKeyPath()))).build(), false);
            default:
                return unknown(cmd);
        }
    }

    private byte[] bitcoin(General.cointype_t to, int cmd, ByteString p) throws Exception {
        switch (cmd) {
            case 176:
                return ok(cmd, Bitcoin.get_address_res_parameter_t.newBuilder()
                        .setAddress(TestSeed.address(Bitcoin.get_address_req_parameter_t.parseFrom(p).getKeyPath())).build(), false);
            case 160:
                btcBegin = Bitcoin.transaction_begin_req_parameter_t.parseFrom(p);
                prevTxs = new ByteArrayOutputStream[btcBegin.getInputCount()];
                for (int i = 0; i < prevTxs.length; i++) {
                    prevTxs[i] = new ByteArrayOutputStream();
                }
                signedBlocks = null;
                return ok(cmd, null, false);
            case 162: {
                Bitcoin.transaction_update_prevtx_req_parameter_t blk = Bitcoin.transaction_update_prevtx_req_parameter_t.parseFrom(p);
                prevTxs[blk.getInputIdx()].write(blk.getPrevTxBlk().toByteArray());
                return ok(cmd, null, false);
            }
            case 163: {
                byte[] signed = signBitcoin(network(to));
                signedBlocks = new ArrayList<>();
                for (int off = 0; off < signed.length; off += SIGNED_BLOCK) {
                    signedBlocks.add(Arrays.copyOfRange(signed, off, Math.min(signed.length, off + SIGNED_BLOCK)));
                }
                signedCursor = 0;
                return ok(cmd, null, false);
            }
            case 164: {
                if (signedBlocks == null) {
                    return error(cmd, General.error_code_t.INVALID_ACCESS, "nothing signed");
                }
                int idx = signedCursor++;
                boolean more = signedCursor < signedBlocks.size();
                Bitcoin.transaction_retrieve_res_parameter_t res = Bitcoin.transaction_retrieve_res_parameter_t.newBuilder()
                        .setTxBlkIdx(idx).setTxBlk(ByteString.copyFrom(signedBlocks.get(idx))).build();
                if (!more) {
                    signedBlocks = null;
                }
                return ok(cmd, res, more);
            }
            default:
                return unknown(cmd);
        }
    }

    /** The account level of an address path ("m/44'/0'/2'/0/5" gives "m/44'/0'/2'"): an account is kept once, whatever address it shows. */
    private static String accountOf(String addressPath) {
        String[] parts = addressPath.split("/");
        return String.join("/", Arrays.copyOf(parts, Math.min(4, parts.length)));
    }

    private static NetworkParameters network(General.cointype_t to) {
        switch (to) {
            case BITCOIN:
                return NetworkParameters.productionNetwork;
            case MONACOIN:
                return NetworkParameters.monaNetwork;
            default:
                return NetworkParameters.testNetwork;
        }
    }

    /** Legacy signing: SIGHASH_ALL over the tx whose signed input holds the spent output's script. */
    private byte[] signBitcoin(NetworkParameters network) throws Exception {
        int n = btcBegin.getInputCount();
        OutPoint[] outPoints = new OutPoint[n];
        byte[][] prevScripts = new byte[n][];
        for (int i = 0; i < n; i++) {
            byte[] prev = prevTxs[i].toByteArray();
            Bitcoin.transaction_input_t in = btcBegin.getInput(i);
            outPoints[i] = new OutPoint(Sha256Hash.doubleHash(prev), in.getUtxoIdx());
            prevScripts[i] = Transaction.fromBytes(prev).outputs[in.getUtxoIdx()].script.getScriptBytes();
        }
        TransactionOutput[] outputs = new TransactionOutput[btcBegin.getOutputCount()];
        for (int i = 0; i < outputs.length; i++) {
            Bitcoin.transaction_output_t out = btcBegin.getOutput(i);
            String to = out.getType() == Bitcoin.transaction_type_t.CHANGE ? TestSeed.btcAddress(out.getToAddress(0)) : out.getToAddress(0);
            Address address = Address.fromString(to, network);
            if (address == null) {
                throw new IllegalArgumentException("bad address " + to);
            }
            outputs[i] = new TransactionOutput(out.getValue(), ScriptOutput.fromAddress(address));
        }
        TransactionInput[] unsignedInputs = new TransactionInput[n];
        for (int i = 0; i < n; i++) {
            unsignedInputs[i] = new TransactionInput(outPoints[i], new byte[0], 0xffffffff);
        }
        Transaction unsigned = new Transaction(btcBegin.getVersion(), unsignedInputs, outputs, btcBegin.getLocktime());
        byte[][] scriptSigs = new byte[n][];
        for (int i = 0; i < n; i++) {
            String keyPath = btcBegin.getInput(i).getKeyPath();
            byte[] sig = der(TestSeed.key(keyPath).sign(sigHash(unsigned, i, prevScripts[i])));
            ByteArrayOutputStream script = new ByteArrayOutputStream();
            script.write(sig.length + 1);
            script.write(sig);
            script.write(1);
            if (btcBegin.getInput(i).getType() != Bitcoin.transaction_type_t.P2PK) {
                byte[] pub = TestSeed.pubKey(keyPath);
                script.write(pub.length);
                script.write(pub);
            }
            scriptSigs[i] = script.toByteArray();
        }
        TransactionInput[] inputs = new TransactionInput[n];
        for (int i = 0; i < n; i++) {
            inputs[i] = new TransactionInput(outPoints[i], scriptSigs[i], 0xffffffff);
        }
        return new Transaction(btcBegin.getVersion(), inputs, outputs, btcBegin.getLocktime()).toBytes();
    }

    /** The legacy SIGHASH_ALL hash of input i: the tx with that input's script set to the spent output's, the others empty. */
    public static byte[] sigHash(Transaction tx, int i, byte[] spentScript) {
        TransactionInput[] inputs = new TransactionInput[tx.inputs.length];
        for (int j = 0; j < inputs.length; j++) {
            inputs[j] = new TransactionInput(tx.inputs[j].outPoint, j == i ? spentScript : new byte[0], tx.inputs[j].sequence);
        }
        byte[] unsigned = new Transaction(tx.version, inputs, tx.outputs, tx.lockTime).toBytes();
        byte[] preimage = Arrays.copyOf(unsigned, unsigned.length + 4);
        preimage[unsigned.length] = 1; // SIGHASH_ALL, little-endian
        return Sha256Hash.doubleHash(preimage).getBytes();
    }

    private byte[] ethereum(int cmd, ByteString p) throws Exception {
        switch (cmd) {
            case 0xB0:
                return ok(cmd, Ethereum.get_address_res_parameter_t.newBuilder()
                        .setAddress(TestSeed.address(Ethereum.get_address_req_parameter_t.parseFrom(p).getKeyPath())).build(), false);
            case 0xA0:
                ethBegin = Ethereum.transaction_begin_req_parameter_t.parseFrom(p);
                ethData = new ByteArrayOutputStream();
                ethData.write(ethBegin.getInitDataBlk().toByteArray());
                return ok(cmd, null, false);
            case 0xA1:
                ethData.write(Ethereum.transaction_update_data_req_parameter_t.parseFrom(p).getDataBlk().toByteArray());
                return ok(cmd, null, false);
            case 0xA3: {
                Ethereum.transaction_begin_req_parameter_t b = ethBegin;
                byte[] data = Arrays.copyOf(ethData.toByteArray(), b.getTotalDataLen());
                ethBegin = null;
                String to = b.getToAddress().isEmpty() ? "" : Numeric.toHexString(b.getToAddress().toByteArray());
                RawTransaction tx = RawTransaction.createTransaction(num(b.getNonce()), num(b.getGasPrice()), num(b.getGasLimit()),
                        to, num(b.getValue()), Numeric.toHexString(data));
                Sign.SignatureData sig = signEthereum(tx, b.getChainId(), b.getKeyPath());
                return ok(cmd, Ethereum.transaction_finish_res_parameter_t.newBuilder().setSignV(ByteString.copyFrom(sig.getV()))
                        .setSignR(ByteString.copyFrom(sig.getR())).setSignS(ByteString.copyFrom(sig.getS())).build(), false);
            }
            default:
                return unknown(cmd);
        }
    }

    /** A token transfer: to the contract, no ether, data transfer(to, value); the whole signed tx comes back too. */
    private byte[] erc20(ERC20.transaction_req_parameter_t req) {
        ERC20.contract_info_t c = req.getContract();
        String data = "0xa9059cbb" + Numeric.toHexStringNoPrefixZeroPadded(num(c.getToAddress()), 64)
                + Numeric.toHexStringNoPrefixZeroPadded(num(c.getValue()), 64);
        RawTransaction tx = RawTransaction.createTransaction(num(req.getNonce()), num(req.getGasPrice()), num(req.getGasLimit()),
                Numeric.toHexString(c.getContractAddress().toByteArray()), BigInteger.ZERO, data);
        Sign.SignatureData sig = signEthereum(tx, req.getChainId(), req.getKeyPath());
        return ok(0xA0, ERC20.transaction_res_parameter_t.newBuilder().setSignedTx(ByteString.copyFrom(TransactionEncoder.encode(tx, sig)))
                .setSignV(ByteString.copyFrom(sig.getV())).setSignR(ByteString.copyFrom(sig.getR()))
                .setSignS(ByteString.copyFrom(sig.getS())).build(), false);
    }

    /** EIP-155: v = recovery id + 35 + 2 * chain id. */
    private static Sign.SignatureData signEthereum(RawTransaction tx, long chainId, String keyPath) {
        Sign.SignatureData sig = Sign.signMessage(TransactionEncoder.encode(tx, chainId), TestSeed.key(keyPath));
        return TransactionEncoder.createEip155SignatureData(sig, chainId);
    }

    private byte[] ripple(int cmd, ByteString p) throws Exception {
        switch (cmd) {
            case 0xB0:
                return ok(cmd, Ripple.get_address_res_parameter_t.newBuilder()
                        .setAddress(TestSeed.address(Ripple.get_address_req_parameter_t.parseFrom(p).getKeyPath())).build(), false);
            case 0xA0: {
                Ripple.transaction_req_parameter_t req = Ripple.transaction_req_parameter_t.parseFrom(p);
                return ok(cmd, Ripple.transaction_res_parameter_t.newBuilder()
                        .setSignedTx(ByteString.copyFrom(signRipple(req.getUnsignedTx().toByteArray(), req.getKeyPath()))).build(), false);
            }
            default:
                return unknown(cmd);
        }
    }

    /**
     * Inserts SigningPubKey (0x73) and TxnSignature (0x74) in canonical field order, that is before the first field of a
     * later type (AccountID 0x8x). The signature is over SHA-512-half of "STX\0" and the blob holding SigningPubKey.
     */
    public static byte[] signRipple(byte[] unsigned, String keyPath) throws Exception {
        int at = 0;
        // Each field is sized from the type nibble of its first byte: 2 bytes for type 1, 4 for
        // type 2, 8 for type 6, and otherwise a one-byte length plus data. For example, 12 0000,
        // 22 80000000, 24 00000001, 61 and 8 bytes, 68 and 8 bytes, then 81 14: the loop stops at
        // 0x81. XRPL also has two-byte field ids for codes of 16 and up, 48-byte issued amounts,
        // fixed-width UInt64 and hash fields, and longer length prefixes, none of which this loop
        // sizes that way.
        while (at < unsigned.length && (unsigned[at] & 0xff) < 0x73) {
            int type = (unsigned[at] & 0xf0) >> 4;
            at += 1 + (type == 1 ? 2 : type == 2 ? 4 : type == 6 ? 8 : 1 + (unsigned[at + 1] & 0xff));
        }
        byte[] pub = TestSeed.pubKey(keyPath);
        ByteArrayOutputStream withKey = new ByteArrayOutputStream();
        withKey.write(unsigned, 0, at);
        withKey.write(0x73);
        withKey.write(pub.length);
        withKey.write(pub);
        withKey.write(unsigned, at, unsigned.length - at);
        byte[] signing = withKey.toByteArray();
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        sha512.update(new byte[]{0x53, 0x54, 0x58, 0x00});
        byte[] hash = Arrays.copyOf(sha512.digest(signing), 32);
        byte[] sig = der(TestSeed.key(keyPath).sign(hash));
        int keyEnd = at + 2 + pub.length;
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write(signing, 0, keyEnd);
        signed.write(0x74);
        signed.write(sig.length);
        signed.write(sig);
        signed.write(signing, keyEnd, signing.length - keyEnd);
        return signed.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    private static BigInteger num(ByteString unsignedBigEndian) {
        return new BigInteger(1, unsignedBigEndian.toByteArray());
    }

    /** DER of a low-S ECDSA signature. */
    private static byte[] der(ECDSASignature signature) {
        ECDSASignature s = signature.toCanonicalised();
        byte[] r = s.r.toByteArray();
        byte[] ss = s.s.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        out.write(4 + r.length + ss.length);
        out.write(0x02);
        out.write(r.length);
        out.write(r, 0, r.length);
        out.write(0x02);
        out.write(ss.length);
        out.write(ss, 0, ss.length);
        return out.toByteArray();
    }

    private static byte[] ok(int cmd, Message parameter, boolean hasMore) {
        General.res_body_t.Builder body = General.res_body_t.newBuilder()
                .setCommand(General.command_t.newBuilder().setValue(cmd)).setHasMore(hasMore);
        if (parameter != null) {
            body.setParameter(parameter.toByteString());
        }
        return General.response.newBuilder().setHeader(General.res_header_t.newBuilder().setIsError(false))
                .setBody(body).build().toByteArray();
    }

    private static byte[] unknown(int cmd) {
        return error(cmd, General.error_code_t.INVALID_COMMAND, "unknown command");
    }

    private static byte[] error(int cmd, General.error_code_t code, String message) {
        return General.response.newBuilder().setHeader(General.res_header_t.newBuilder().setIsError(true))
                .setBody(General.res_body_t.newBuilder().setCommand(General.command_t.newBuilder().setValue(cmd))
                        .setError(General.error_t.newBuilder().setCode(code).setMessage(message))).build().toByteArray();
    }

    static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
