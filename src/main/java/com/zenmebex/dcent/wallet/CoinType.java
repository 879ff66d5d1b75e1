/*
 * Enumerates the wallet's coins, pairing each with a BIP44 index from Bip44PathCoinType, a unit
 * symbol, a display name, colour and icon resources, and a testnet flag. A static block runs once
 * when the enum loads. It fills a shared array of every coin except UNKNOWN and a list of distinct
 * Bip44CoinType values. Lookups by index scan the constants in declaration order, so when coins
 * share an index the first declared wins, and UNKNOWN is the fallback.
 */
package com.zenmebex.dcent.wallet;

import com.mrd.bitlib.model.hdpath.Bip44CoinType;
import com.mrd.bitlib.model.hdpath.HdKeyPath;

import java.util.ArrayList;
import java.util.List;

public enum CoinType {

    // 맨 처음에 필수 정의부
    UNKNOWN(-1, "UNKNOWN", R.color.grey, android.R.drawable.ic_menu_close_clear_cancel),

    // 그 다음은 BIP44 경로에 해당하는 값이 정의 된 순서대로 정의하기를 권장합니다.
    BITCOIN(Bip44PathCoinType.BITCOIN, "BTC", R.color.btc_title, "Bitcoin", R.drawable.ico_btc1),
    ETHEREUM(Bip44PathCoinType.ETHEREUM, "ETH", R.color.eth_title, "Ethereum", R.drawable.ico_ethereum),
    ERC20(Bip44PathCoinType.ERC20, "ERC20", R.color.erc20_title, "ERC20", R.drawable.ico_erc20),
    RSK(Bip44PathCoinType.RSK, "RBTC", R.color.rsk_title, "RSK", R.drawable.ico_rsk),
    RRC20(Bip44PathCoinType.RRC20, "RRC20", R.color.rrc20_title, "RRC20", R.drawable.ico_erc20),
    RIPPLE(Bip44PathCoinType.RIPPLE, "XRP", R.color.xrp_title, "Ripple", R.drawable.ico_ripple),
    MONACOIN(Bip44PathCoinType.MONACOIN, "MONA", R.color.mona_title, "MonaCoin", R.drawable.ico_monacoin),

    BITCOIN_TESTNET(Bip44PathCoinType.BITCOIN_TESTNET, "BTCt", R.color.grey, "BTC-testnet", R.drawable.ico_btc1, true),
    ETHEREUM_KOVAN(Bip44PathCoinType.ETHEREUM_KOVAN, "ETHt", R.color.grey, "ETH-kovan", R.drawable.ico_ethereum, true),
    ERC20_KOVAN(Bip44PathCoinType.ERC20_KOVAN, "ERC20t", R.color.erc20_title, "ERC20-kovan", R.drawable.ico_erc20, true),
    RSK_TESTNET(Bip44PathCoinType.RSK_TESTNET, "RBTCt", R.color.grey, "RSK-testnet", R.drawable.ico_rsk, true),
    RRC20_TESTNET(Bip44PathCoinType.RRC20_TESTNET, "RRC20t", R.color.grey, "RRC20-testnet", R.drawable.ico_erc20, true),
    RIPPLE_TESTNET(Bip44PathCoinType.RIPPLE_TESTNET, "XRPt", R.color.grey, "XRP-testnet", R.drawable.ico_ripple, true),

    ;

    /**
     * The array is one shorter than values() because the static block skips exactly UNKNOWN; every
     * other constant fills a slot, so no nulls remain.
     */
    private static final CoinType[] AVAILABLE_VALUES = new CoinType[values().length - 1];
    private static final List<Bip44CoinType> AVAILABLE_BIP44_COINTYPES = new ArrayList<>();

    static {
        int index = 0;
        for (CoinType value : values()) {
            if (value == UNKNOWN) continue;
            AVAILABLE_VALUES[index++] = value;

            // UNKNOWN is skipped before this lookup, so its -1 index never reaches
            // Bip44CoinType.getBip44CoinType.
            Bip44CoinType bip44CoinType = Bip44CoinType.getBip44CoinType(value.mBip44CoinType);
            // ETHEREUM, ERC20 and both Kovan types share 60, and RIPPLE and RIPPLE_TESTNET share
            // 144. A type already present, as judged by contains, is not added again.
            if (!AVAILABLE_BIP44_COINTYPES.contains(bip44CoinType)) {
                AVAILABLE_BIP44_COINTYPES.add(bip44CoinType);
            }
        }
    }

    /**
     * Returns the shared static array itself, so a write into it changes what later callers and
     * isSupportedCoin see.
     */
    public static CoinType[] availableValues() {
        return AVAILABLE_VALUES;
    }

    /**
     * Builds a fresh array on each call with the same entries and order as availableValues, so a
     * coin added to the enum must also be added here to appear.
     */
    public static CoinType[] supportedValues() {
        List<CoinType> values = new ArrayList<>();

        values.add(BITCOIN);
        values.add(ETHEREUM);
        values.add(ERC20);
        values.add(RSK);
        values.add(RRC20);
        values.add(RIPPLE);
        values.add(MONACOIN);

        values.add(BITCOIN_TESTNET);
        values.add(ETHEREUM_KOVAN);
        values.add(ERC20_KOVAN);
        values.add(RSK_TESTNET);
        values.add(RRC20_TESTNET);
        values.add(RIPPLE_TESTNET);

        return values.toArray(new CoinType[values.size()]);
    }

    /**
     * Matches the exact, case-sensitive unit: "BTCt" finds BITCOIN_TESTNET, while "btc" or null
     * returns false.
     */
    public static boolean isSupportedCoin(String coinUnit) {
        for (CoinType value : AVAILABLE_VALUES) {
            if (value.getCurrentUnit().equals(coinUnit)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list of three fixed HdKeyPath types, independent of the enum constants.
     */
    public static List<Bip44CoinType> availableBip44Cointypes() {
        List<Bip44CoinType> availabeBip44 = new ArrayList<>();
        availabeBip44.add(HdKeyPath.BIP44_BTC_PRODNET);
        availabeBip44.add(HdKeyPath.BIP44_BTC_TESTNET);
        availabeBip44.add(HdKeyPath.BIP44_MONA);
        return availabeBip44;
    }

    private int mBip44CoinType;
    private String mCurrentUnit;
    private int mColorResourceId;
    private String mCoinName;
    private int mIcResourceId;
    private boolean mTestnet;

    private CoinType(final int bip44CoinType, final String curr, final int colorId,
                     final String coinName, final int icId) {
        mBip44CoinType = bip44CoinType;
        mCurrentUnit = curr;
        mColorResourceId = colorId;
        mCoinName = coinName;
        mIcResourceId = icId;
        mTestnet = false;
    }

    /**
     * Only UNKNOWN uses this form; the unit doubles as the coin name, so UNKNOWN's name is
     * "UNKNOWN".
     */
    private CoinType(final int bip44CoinType, final String curr, final int colorId, final int icId) {
        mBip44CoinType = bip44CoinType;
        mCurrentUnit = curr;
        mColorResourceId = colorId;
        mCoinName = curr;
        mIcResourceId = icId;
        mTestnet = false;
    }

    private CoinType(final int bip44CoinType, final String curr, final int colorId, final String coinName, final int icId,
                     final boolean isTestnet) {
        mBip44CoinType = bip44CoinType;
        mCurrentUnit = curr;
        mColorResourceId = colorId;
        mCoinName = coinName;
        mIcResourceId = icId;
        mTestnet = isTestnet;
    }

    /**
     * The first match in declaration order wins: 60 gives ETHEREUM, not ERC20 or ETHEREUM_KOVAN,
     * and 144 gives RIPPLE. An index of -1 or any unmatched index gives UNKNOWN. Kovan and Ripple
     * testnet coins therefore cannot be recovered from their index.
     */
    public static CoinType getCoinType(final int bip44CoinType) {
        for (CoinType value : CoinType.values()) {
            if (value.mBip44CoinType == bip44CoinType) return value;
        }
        return UNKNOWN;
    }

    /**
     * Resolves through getLastIndex, so the same first-match rule applies; a null argument throws
     * NullPointerException.
     */
    public static CoinType getCoinType(final Bip44CoinType bip44Coin) {
        return getCoinType(bip44Coin.getLastIndex());
    }

    public int getBip44CoinTypeIndex() {
        return mBip44CoinType;
    }

    public Bip44CoinType getBip44CoinType() {
        return Bip44CoinType.getBip44CoinType(mBip44CoinType);
    }

    public String getCurrentUnit() {
        return mCurrentUnit;
    }

    public String getCurrencyUnit() {
        // Removes every lowercase "t", not just a suffix: "BTCt" gives "BTC" and "RRC20t" gives
        // "RRC20". Mainnet units are all upper case and pass unchanged.
        return mCurrentUnit.replace("t", "");
    }

    public int getColorResourceId() {
        return mColorResourceId;
    }

    /**
     *   현금 통화 구분 리스트의 그룹 명 제목 정보를 표시하기 위한 그룹 명
     * @return The group name of the commodity.
     */
    public String getCoinGroup() {
        // Same value as getCoinName, for example "Bitcoin" or "BTC-testnet".
        return mCoinName;
    }

    public String getCoinName() {
        return mCoinName;
    }

    /**
     *   해당 명 체계에 해당 되는지 여부를 확인 합니다.
     * @param name 문자 열
     * @param ignoreCase 대소 문자 무시 여부
     * @return 코인 이름과 같으면 true, 아니면 false
     */
    public boolean isMine(final String name, final boolean ignoreCase) {
        // Compares the display name, not the unit. "bitcoin" matches BITCOIN only when ignoreCase
        // is true, "BTC" never matches, and null gives false.
        if (ignoreCase)
            return getCoinName().equalsIgnoreCase(name);
        else
            return getCoinName().equals(name);
    }

    /**
     *   해당 명 체계에 해당 되는지 여부를 확인 합니다. (대소문자를 비교 기준에서 무시 함)
     * @param name 문자 열
     * @return 코인 이름과 같으면 true, 아니면 false
     */
    public boolean isMine(final String name) {
        return isMine(name, true);
    }

    /**
     * For example "Bitcoin (BTC)" or "RSK-testnet (RBTCt)".
     */
    public String getCoinNameWithCurrency() {
        return mCoinName + " (" + mCurrentUnit + ")";
    }

    public int getIconResourceId() {
        return mIcResourceId;
    }

    /**
     *   테스트 네트워크 여부 반환 합니다.
     * @return 해당 코인이 테스트 네트워크인 경우에 true, 기본 네트워크 인 경우에 false
     */
    public boolean isTestnet() {
        // Set true only through the six-argument constructor; mainnet entries and UNKNOWN stay
        // false.
        return mTestnet;
    }
}
