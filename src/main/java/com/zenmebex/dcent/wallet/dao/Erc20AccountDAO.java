/*
 * Stores and reads ERC-20 token account records in Realm, each identified by dongle id, coin
 * group, coin name, receiving address path and contract address. Every method opens a Realm
 * instance from getRealmDefaultInstance, runs its query or writes, and closes it before returning.
 * Reads therefore hand back freshly built Erc20AccountVO objects rather than Realm objects. Each
 * write (insert, balance update, price-flag update) runs in its own transaction. Queries match
 * dongleId exactly and the other keys case-insensitively.
 */
package com.zenmebex.dcent.wallet.dao;

import android.support.annotation.NonNull;
import android.util.Log;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.dao.vo.Erc20AccountModel;
import com.zenmebex.dcent.wallet.dongle.DcentManager;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class Erc20AccountDAO extends BaseDAO {
    // Create singleton instance.
    private static Erc20AccountDAO INSTANCE;

    /**
     * Private so the only instance comes from getInstance.
     */
    private Erc20AccountDAO() {

    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static final Erc20AccountDAO getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Erc20AccountDAO();
        }

        return INSTANCE;
    }

    /**
     * True when at least one record exists for the last synced dongle id and the coin type's
     * group. It reuses retrieveAccounts, so every matching record is converted before the size
     * check.
     */
    public static boolean hasAccount(DcentManager dcentManager, CoinType coinType) {
        return getInstance().retrieveAccounts(dcentManager.getLastSyncedDongleId(), coinType.getCoinGroup()).size() > 0;
    }

    /**
     * Wraps the single value in a one-element list so it goes through the same transaction path as
     * a batch insert.
     */
    public void insertAccount(Erc20AccountVO erc20AccountVO) {
        List<Erc20AccountVO> erc20AccountVOList = new ArrayList<>();
        erc20AccountVOList.add(erc20AccountVO);
        insertAccounts(erc20AccountVOList);
    }

    /**
     * All rows are created inside one transaction and committed together after the loop.
     * createObject always adds a new row and nothing here checks for an existing match, so
     * inserting the same five keys twice leaves two rows; isExistAccount can be checked first.
     * tokenExistPrice is not copied, so new rows keep the boolean default of false until
     * updateAccountExistPrice sets it.
     */
    public void insertAccounts(List<Erc20AccountVO> erc20AccountVOList) {
        Realm realm = getRealmDefaultInstance();
        realm.beginTransaction();

        for (Erc20AccountVO erc20AccountVO : erc20AccountVOList) {
            Erc20AccountModel erc20AccountModel = realm.createObject(Erc20AccountModel.class);
            erc20AccountModel.setDongleId(erc20AccountVO.getDongleId());
            erc20AccountModel.setCoinGroup(erc20AccountVO.getCoinGroup());
            erc20AccountModel.setCoinName(erc20AccountVO.getCoinName());
            Log.d(getClass().getName(), erc20AccountVO.getCoinGroup());
            Log.d(getClass().getName(), erc20AccountVO.getCoinName());
            erc20AccountModel.setReceivingAddressPath(erc20AccountVO.getReceivingAddressPath());
            erc20AccountModel.setContractAddress(erc20AccountVO.getContractAddress());
            erc20AccountModel.setTokenName(erc20AccountVO.getTokenName());
            erc20AccountModel.setTokenSymbol(erc20AccountVO.getTokenSymbol());
            erc20AccountModel.setDecimals(erc20AccountVO.getDecimals());
            erc20AccountModel.setTokenBalance(erc20AccountVO.getTokenBalance());
        }

        realm.commitTransaction();
        realm.close();
    }

    /**
     * Returns true only when a record matches all five keys and its stored balance differs from
     * tokenBalance; then it writes in its own transaction. For example, stored "100" and new "100"
     * gives false with no write, while new "150" stores "150" and gives true.
     */
    public boolean updateAccountBalance(@NonNull String dongleId, @NonNull String coinGroup, @NonNull String coinName, @NonNull String receivingAddressPath, @NonNull String contractAddress, @NonNull String tokenBalance) {
        boolean isSuccess = true;
        Realm realm = getRealmDefaultInstance();

        Erc20AccountModel erc20AccountModel = realm.where(Erc20AccountModel.class)
                .equalTo("dongleId", dongleId)
                .equalTo("coinGroup", coinGroup, Case.INSENSITIVE)
                .equalTo("coinName", coinName, Case.INSENSITIVE)
                .equalTo("receivingAddressPath", receivingAddressPath, Case.INSENSITIVE)
                .equalTo("contractAddress", contractAddress, Case.INSENSITIVE)
                .findFirst();

        // A missing record and an unchanged balance both end up here as false, so callers cannot
        // tell the two cases apart from the result.
        if (erc20AccountModel != null && erc20AccountModel.getTokenBalance().equals(tokenBalance) == false) {
            // 토큰의 잔고 값이 변경되어 업데이트 한다.
            realm.beginTransaction();
            erc20AccountModel.setTokenBalance(tokenBalance);
            realm.commitTransaction();
        } else {
            // 업데이트 할 항목이 없거나, 잔고 값이 변경되지 않았다.
            isSuccess = false;
        }

        realm.close();

        return isSuccess;
    }

    /**
     * Unlike the balance update, this writes the flag whenever the record exists, even if the
     * value is unchanged. It returns true exactly when a match was found.
     */
    public boolean updateAccountExistPrice(@NonNull String dongleId, @NonNull String coinGroup, @NonNull String coinName, @NonNull String receivingAddressPath, @NonNull String contractAddress, boolean isTokenExistPrice) {
        boolean isUpdate = false;
        Realm realm = getRealmDefaultInstance();

        Erc20AccountModel erc20AccountModel = realm.where(Erc20AccountModel.class)
                .equalTo("dongleId", dongleId)
                .equalTo("coinGroup", coinGroup, Case.INSENSITIVE)
                .equalTo("coinName", coinName, Case.INSENSITIVE)
                .equalTo("receivingAddressPath", receivingAddressPath, Case.INSENSITIVE)
                .equalTo("contractAddress", contractAddress, Case.INSENSITIVE)
                .findFirst();

        if (erc20AccountModel != null) {
            // 가격 사용 유무 변경.
            realm.beginTransaction();
            erc20AccountModel.setTokenExistPrice(isTokenExistPrice);
            isUpdate = true;
            realm.commitTransaction();
        }

        realm.close();

        return isUpdate;
    }

    /**
     * Filters on dongleId and coinGroup only, so every coin name, address path and contract for
     * that group is returned. The result is an empty list when nothing matches.
     */
    public List<Erc20AccountVO> retrieveAccounts(@NonNull String dongleId, @NonNull String coinGroup) {
        Realm realm = getRealmDefaultInstance();
        RealmResults<Erc20AccountModel> erc20AccountModels = realm.where(Erc20AccountModel.class)
                .equalTo("dongleId", dongleId)
                .equalTo("coinGroup", coinGroup, Case.INSENSITIVE)
                .findAll();

        // Conversion must happen before realm.close, because the RealmResults and their objects
        // can no longer be read once the instance is closed.
        List<Erc20AccountVO> erc20AccountVOList = convertSyncAccountsFromRealmResult(erc20AccountModels);
        realm.close();

        return erc20AccountVOList;
    }

    /**
     * Uses the same five-key, mostly case-insensitive query as the update methods, so it answers
     * whether those methods would find a record.
     */
    public boolean isExistAccount(@NonNull String dongleId, @NonNull String coinGroup, @NonNull String coinName, @NonNull String receivingAddressPath, @NonNull String contractAddress) {
        boolean isExist = false;
        Realm realm = getRealmDefaultInstance();
        Erc20AccountModel erc20AccountModel = realm.where(Erc20AccountModel.class)
                .equalTo("dongleId", dongleId)
                .equalTo("coinGroup", coinGroup, Case.INSENSITIVE)
                .equalTo("coinName", coinName, Case.INSENSITIVE)
                .equalTo("receivingAddressPath", receivingAddressPath, Case.INSENSITIVE)
                .equalTo("contractAddress", contractAddress, Case.INSENSITIVE)
                .findFirst();

        if (erc20AccountModel != null) {
            isExist = true;
        }

        realm.close();

        return isExist;
    }

    /**
     * Copies every field, including tokenExistPrice, into a new VO. The list keeps the order of
     * the RealmResults; the query that feeds this method applies no sort.
     */
    private List<Erc20AccountVO> convertSyncAccountsFromRealmResult(RealmResults<Erc20AccountModel> erc20AccountModelRealmResult) {
        List<Erc20AccountVO> erc20AccountVOList = new ArrayList<>();

        for (Erc20AccountModel erc20AccountModel : erc20AccountModelRealmResult) {
            Erc20AccountVO erc20AccountVO = new Erc20AccountVO();

            erc20AccountVO.setDongleId(erc20AccountModel.getDongleId());
            erc20AccountVO.setCoinGroup(erc20AccountModel.getCoinGroup());
            erc20AccountVO.setCoinName(erc20AccountModel.getCoinName());
            erc20AccountVO.setReceivingAddressPath(erc20AccountModel.getReceivingAddressPath());
            erc20AccountVO.setContractAddress(erc20AccountModel.getContractAddress());
            erc20AccountVO.setTokenName(erc20AccountModel.getTokenName());
            erc20AccountVO.setTokenSymbol(erc20AccountModel.getTokenSymbol());
            erc20AccountVO.setDecimals(erc20AccountModel.getDecimals());
            erc20AccountVO.setTokenBalance(erc20AccountModel.getTokenBalance());
            erc20AccountVO.setTokenExistPrice(erc20AccountModel.isTokenExistPrice());

            erc20AccountVOList.add(erc20AccountVO);
        }

        return erc20AccountVOList;
    }
}
