/*
 * Caches per-account transaction summaries (hash, from, to, date) in Realm and reads them back
 * newest first. Both methods lower-case the coin group, coin name and account address with the
 * default locale before storing or querying, so stored keys and lookups agree whatever case
 * callers pass. createTransactionAddress runs synchronously and stores only entries newer than the
 * latest one already kept for that account. retrieveTransactionVOList queries in an async
 * transaction and passes a list to the listener through runUIThread; that list is empty when
 * nothing matches or the query fails.
 */
package com.zenmebex.dcent.wallet.dao;

import android.support.annotation.NonNull;

import com.zenmebex.dcent.wallet.dao.vo.TransactionAddressModel;
import com.zenmebex.dcent.wallet.network.vo.TransactionVO;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransactionAddressDAO extends BaseDAO {
    // Create singleton instance.
    private static TransactionAddressDAO INSTANCE;

    private TransactionAddressDAO() {

    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static final TransactionAddressDAO getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TransactionAddressDAO();
        }

        return INSTANCE;
    }

    /**
     * A null or empty list returns at once without opening Realm. Incoming entries are checked
     * only against the single newest stored row. With that row at date 1000 and hash A, an
     * incoming (1000, A) is dropped, (1000, B) kept, (900, C) dropped and (1100, D) kept.
     * Duplicates among the incoming entries themselves are not filtered.
     */
    public <T extends TransactionVO> void createTransactionAddress(String coinGroup, String coinName, String accountAddress, List<T> transactionVOList) {
        if (transactionVOList == null || transactionVOList.size() <= 0) {
            return ;
        }

        // Filtering removes items from this copy, so the caller's list is never modified.
        final List<T> callbackVOList = new ArrayList<>(transactionVOList);

        Realm realm = getRealmDefaultInstance();
        realm.executeTransaction(transactionRealm -> {
            String lowerCoinGroup = coinGroup.toLowerCase(Locale.getDefault());
            String lowerCoinName = coinName.toLowerCase(Locale.getDefault());
            String lowerAccountAddress = accountAddress.toLowerCase(Locale.getDefault());

            // 계정에 대한 가장 최신 TxHash 값을 가져온다.
            TransactionAddressModel transactionAddressModel = transactionRealm.where(TransactionAddressModel.class)
                    .equalTo("coinGroup", lowerCoinGroup)
                    .equalTo("coinName", lowerCoinName)
                    .equalTo("accountAddress", lowerAccountAddress)
                    .sort("date", Sort.DESCENDING).findFirst();

            // When the account has no stored rows, every incoming entry is kept.
            if (transactionAddressModel != null) {
                // DB에 가장 최신보다 같거나 오래된 경우를 제외한다.
                long latestDate = transactionAddressModel.getDate();

                for (int i = 0; i < callbackVOList.size(); i++) {
                    TransactionVO transactionVO = callbackVOList.get(i);
                    int compare = Long.compare(transactionVO.getDate(), latestDate);

                    boolean isRemove = false;
                    if (compare == 0) {
                        // 같은 시간인 경우 TxHash가 같으면 지운다.
                        if (transactionVO.getTxHash().equals(transactionAddressModel.getTxHash())) {
                            isRemove = true;
                        }
                    } else if (compare < 0) {
                        // 오래된 시간인 경우 지워야 한다.
                        isRemove = true;
                    }

                    if (isRemove) {
                        callbackVOList.remove(i);
                        // Removing shifts the next element into index i, so stepping back makes
                        // the loop re-examine that index instead of skipping an element.
                        i--;
                    }
                }
            }

            // The inserts run in the same transaction as the latest-row read, so they commit
            // together when executeTransaction finishes.
            if (callbackVOList.size() > 0) {
                // 데이터 저장하기.
                for (TransactionVO transactionVO : callbackVOList) {
                    TransactionAddressModel newTransactionAddressModel = transactionRealm.createObject(TransactionAddressModel.class);
                    newTransactionAddressModel.setCoinGroup(lowerCoinGroup);
                    newTransactionAddressModel.setCoinName(lowerCoinName);
                    newTransactionAddressModel.setAccountAddress(lowerAccountAddress);
                    newTransactionAddressModel.setTxHash(transactionVO.getTxHash());
                    newTransactionAddressModel.setFromAddress(transactionVO.getFromAddress());
                    newTransactionAddressModel.setToAddress(transactionVO.getToAddress());
                    newTransactionAddressModel.setDate(transactionVO.getDate());
                }
            }
        });
        realm.close();
    }

    /**
     * The query runs on a background Realm and returns rows newest first. Rows are copied into new
     * TransactionVO objects inside the transaction, so the list stays readable after Realm closes.
     * The Realm opened here is closed in the success or error callback, not at the end of this
     * method.
     */
    public void retrieveTransactionVOList(@NonNull String coinGroup, @NonNull String coinName, @NonNull String accountAddress, OnTransactionListener<List<TransactionVO>> listener) {
        Realm realm = getRealmDefaultInstance();
        realm.executeTransactionAsync(transactionRealm -> {
            String lowerCoinGroup = coinGroup.toLowerCase(Locale.getDefault());
            String lowerCoinName = coinName.toLowerCase(Locale.getDefault());
            String lowerAccountAddress = accountAddress.toLowerCase(Locale.getDefault());

            RealmResults<TransactionAddressModel> transactionAddressModels = transactionRealm.where(TransactionAddressModel.class)
                    .equalTo("coinGroup", lowerCoinGroup)
                    .equalTo("coinName", lowerCoinName)
                    .equalTo("accountAddress", lowerAccountAddress)
                    .sort("date", Sort.DESCENDING).findAll();

            List<TransactionVO> transactionVOList = new ArrayList<>();
            // No matching rows leaves transactionVOList empty, and the listener still gets called
            // with it.
            if (transactionAddressModels != null && transactionAddressModels.size() > 0) {
                for (TransactionAddressModel transactionAddressModel : transactionAddressModels) {
                    String fromAddress = transactionAddressModel.getFromAddress();
                    String toAddress = transactionAddressModel.getToAddress();
                    String txHash = transactionAddressModel.getTxHash();
                    long date = transactionAddressModel.getDate();

                    transactionVOList.add(new TransactionVO(fromAddress, toAddress, txHash, date));
                }
            }

            // The result is handed to runUIThread from inside the transaction body, before the
            // success callback runs.
            runUIThread(() -> {
                listener.onResult(transactionVOList);
            });
        }, () -> {
            // Success path: closes the instance opened at the start of this method.
            realm.close();
        }, e -> {
            // Failure path: closes the instance and sends an empty list, so the listener sees a
            // failure the same way it sees an account with no rows.
            realm.close();
            runUIThread(() -> {
                // 데이터 조회에 실패하였다.
                listener.onResult(new ArrayList<>());
            });
        });
    }
}
