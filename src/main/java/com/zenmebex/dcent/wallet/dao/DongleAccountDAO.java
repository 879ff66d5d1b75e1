/*
 * Stores and queries per-dongle coin accounts in Realm, copying between SyncAccountVO values and
 * DongleAccountModel rows. Each instance method opens the default Realm from BaseDAO, runs its
 * query (plus a transaction when writing) and closes the Realm before returning. Rows are matched
 * by dongle id, coin group and coin name (the last two case-insensitively), plus receiving address
 * path for single-row operations. A balance change clears a row's sync-to-dongle flag, and
 * retrieveAccountsRequiredToSync returns rows whose flag is false, so balance updates feed the
 * next sync to the dongle.
 */
package com.zenmebex.dcent.wallet.dao;

import android.support.annotation.NonNull;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.dao.vo.DongleAccountModel;
import com.zenmebex.dcent.wallet.dongle.DcentManager;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DongleAccountDAO  extends BaseDAO {


	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static DongleAccountDAO INSTANCE;

	private DongleAccountDAO() {
	}

	@NonNull
	public static DongleAccountDAO getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new DongleAccountDAO();
		}
		return INSTANCE;
	}
	
	/**
	 * Checks the dongle last synced by dcentManager; true when at least one stored account has the
	 * coin type's group and name. It runs the full retrieveAccounts query and conversion only to
	 * test the list size.
	 */
	public static boolean hasAccount(DcentManager dcentManager, CoinType coinType) {
		final String CoinGroup = coinType.getCoinGroup();
		final String CoinName = coinType.getCoinName();
		final String dongleId = dcentManager.getLastSyncedDongleId();


		if(DongleAccountDAO.getInstance().retrieveAccounts(dongleId, CoinGroup, CoinName).size() >0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Walks CoinType.availableValues() in order and returns the first account of the first coin
	 * type that has any. Within a coin the list is sorted by receiving address path, so this is
	 * the lowest path. Returns null when no coin type has accounts.
	 */
	public static SyncAccountVO getFirstAccount(DcentManager dcentManager) {
		List<SyncAccountVO> accounts;
		final String dongleId = dcentManager.getLastSyncedDongleId();

		for(CoinType coinType : CoinType.availableValues()) {
			final String CoinGroup = coinType.getCoinGroup();
			final String CoinName = coinType.getCoinName();

			accounts = DongleAccountDAO.getInstance().retrieveAccounts(dongleId, CoinGroup, CoinName);
			if (accounts.size() > 0) {
				return accounts.get(0);
			}
		}
		return null;
	}
	/**
	 * Wraps the single account in a list so it is written through the same one-transaction path.
	 */
	public void insertAccount(SyncAccountVO account) {
		List<SyncAccountVO> accountList = new ArrayList<SyncAccountVO>();
		accountList.add(account);
		insertAccounts(accountList);
	}

	/**
	 * All rows are created and committed in one transaction. There is no duplicate check, so
	 * inserting the same account twice yields two rows; callers can test isExistAccount first.
	 */
	public void insertAccounts(List<SyncAccountVO> accountList) {
		final Realm realm = getRealmDefaultInstance();
		realm.beginTransaction();

		for(SyncAccountVO account:accountList) {
			DongleAccountModel newDongleAccountModel = realm.createObject(DongleAccountModel.class);
			newDongleAccountModel.setDongleId(account.getDongleId());
			// Group and name are stored lowercased with the default locale, matching the lowercase
			// form the converter returns.
			newDongleAccountModel.setCoinGroup(account.getCoinGroup().toLowerCase(Locale.getDefault()));
			newDongleAccountModel.setCoinName(account.getCoinName().toLowerCase(Locale.getDefault()));
			newDongleAccountModel.setReceivingAddressPath(account.getReceivingAddressPath());
			newDongleAccountModel.setBalance(account.getBalance());
			newDongleAccountModel.setLabal(account.getLabel());
			newDongleAccountModel.setAddress(account.getAddress());
		}
		realm.commitTransaction();
		realm.close();
	}
	/**
	 * Returns true only when a matching row exists and its label was written; with no match, no
	 * transaction is opened and false is returned.
	 */
	public boolean updateAccountLabel(@NonNull final String dongleId, @NonNull final String coinGroup, @NonNull final String coinName,
									  @NonNull final String receivingAddressPath, @NonNull final String label) {
		boolean result = false;
		final Realm realm = getRealmDefaultInstance();

		final DongleAccountModel account =
			realm.where(DongleAccountModel.class)
				.equalTo("dongleId", dongleId)
				.equalTo("coinGroup", coinGroup, Case.INSENSITIVE)
				.equalTo("coinName", coinName, Case.INSENSITIVE)
				.equalTo("receivingAddressPath", receivingAddressPath)
				.findFirst();

		if(account != null) {
			realm.beginTransaction();
			account.setLabal(label);
			result = true;
			realm.commitTransaction();
		}

		realm.close();
		return result;
	}
	/**
	 * Uses the value object's own key fields and balance.
	 */
	public boolean updateAccountBalance(SyncAccountVO item) {
		return updateAccountBalance(item.getDongleId(),
				item.getCoinGroup(), item.getCoinName(),
				item.getReceivingAddressPath(), item.getBalance());
	}

	/**
	 * Returns false both when no row matches and when the stored balance string already equals the
	 * new one. The compare is on strings, so stored "0.5" and new "0.50" count as a change.
	 */
	public boolean updateAccountBalance(@NonNull final String dongleId, @NonNull final String coinGroup, @NonNull final String coinName,
										@NonNull final String receivingAddressPath, @NonNull final String balance) {
		boolean result = false;
		final Realm realm = getRealmDefaultInstance();

		final DongleAccountModel account = realm.where(DongleAccountModel.class)
				.equalTo("dongleId", dongleId)
				.equalTo("coinGroup", coinGroup, Case.INSENSITIVE)
				.equalTo("coinName", coinName, Case.INSENSITIVE)
				.equalTo("receivingAddressPath", receivingAddressPath).findFirst();

		// Leaving early keeps the sync flag as it is, so an unchanged balance does not queue the
		// row for another sync.
		if(account != null && account.getBalance().equals(balance)){
			realm.close();
			return false;
		}

		if(account != null) {
			realm.beginTransaction();
			account.setBalance(balance);
			// A changed balance marks the row unsynced, which puts it in
			// retrieveAccountsRequiredToSync results.
			account.setSyncToDongle(false);
			realm.commitTransaction();

			result = true;
		}

		realm.close();
		return result;
	}

	
	/**
	 * Sets the row's flag to the given value; returns false without writing when no row matches.
	 */
	public boolean updateAccountSyncFlag(@NonNull final String dongleId, @NonNull final String coinGroup, @NonNull final String coinName,
										 @NonNull final String receivingAddressPath, final boolean isSyncToDongle) {
		boolean result = false;
		final Realm realm = getRealmDefaultInstance();

		final DongleAccountModel account =
			realm.where(DongleAccountModel.class)
				.equalTo("dongleId", dongleId)
				.equalTo("coinGroup", coinGroup, Case.INSENSITIVE)
				.equalTo("coinName", coinName, Case.INSENSITIVE)
				.equalTo("receivingAddressPath", receivingAddressPath)
				.findFirst();

		if(account != null) {
			realm.beginTransaction();
			account.setSyncToDongle(isSyncToDongle);
			result = true;
			realm.commitTransaction();
		}

		realm.close();
		return result;
	}



	/**
	 * Returns every account of the dongle in Realm's query order, since no sort is applied.
	 */
	public List<SyncAccountVO> retrieveAllAccounts(@NonNull final String dongleId) {
		final Realm realm = getRealmDefaultInstance();

		final RealmResults<DongleAccountModel> dongleAccounts = realm.where(DongleAccountModel.class)
																	 .equalTo("dongleId", dongleId)
																	 .findAll();

		List<SyncAccountVO> result = convertSyncAccountsFromRealmResult(dongleAccounts);
		realm.close();
		return result;
	}

	/**
	 * The sort on receivingAddressPath compares strings, so "m/44'/0'/10'" comes before
	 * "m/44'/0'/2'" because '1' sorts below '2'.
	 */
	public List<SyncAccountVO> retrieveAccounts(@NonNull final String dongleId, @NonNull final String coinGroup, @NonNull final String coinName) {
		final Realm realm = getRealmDefaultInstance();

		final RealmResults<DongleAccountModel> dongleAccounts = realm.where(DongleAccountModel.class)
																	 .equalTo("dongleId", dongleId)
																	 .equalTo("coinGroup", coinGroup, Case.INSENSITIVE)
																	 .equalTo("coinName", coinName, Case.INSENSITIVE)
																     .sort("receivingAddressPath", Sort.ASCENDING)
																	 .findAll();

		// Rows are copied before close, because Realm-managed objects cannot be read once their
		// Realm is closed.
		List<SyncAccountVO> result = convertSyncAccountsFromRealmResult(dongleAccounts);
		realm.close();
		return result;
	}

	/**
	 * Returns the dongle's rows whose isSyncToDongle is false, such as rows whose balance
	 * updateAccountBalance just changed.
	 */
	public List<SyncAccountVO> retrieveAccountsRequiredToSync(@NonNull final String dongleId) {
		final Realm realm = getRealmDefaultInstance();

		final RealmResults<DongleAccountModel> dongleAccounts
					= realm.where(DongleAccountModel.class)
						   .equalTo("dongleId", dongleId)
						   .equalTo("isSyncToDongle", false)
						   .findAll();

		List<SyncAccountVO> result = convertSyncAccountsFromRealmResult(dongleAccounts);
		realm.close();
		return result;
	}

	public SyncAccountVO retrieveAccount(@NonNull final String dongleId, @NonNull final String coinGroup, @NonNull final String coinName,
									@NonNull final String receivingAddressPath) {
		final Realm realm = getRealmDefaultInstance();

		final DongleAccountModel account =
				realm.where(DongleAccountModel.class)
						.equalTo("dongleId", dongleId)
						.equalTo("coinGroup", coinGroup, Case.INSENSITIVE)
						.equalTo("coinName", coinName, Case.INSENSITIVE)
						.equalTo("receivingAddressPath", receivingAddressPath)
						.findFirst();

		// The converter returns null when findFirst found no row, so callers get null for a
		// missing account.
		SyncAccountVO result = convertSyncAccountFromDongleAccountModel(account);
		realm.close();
		return result;
	}
	
	/**
	 * Unlike the other single-row lookups, this one also compares the receiving address path
	 * case-insensitively, so a path differing only in letter case counts as existing here.
	 */
	public boolean isExistAccount(@NonNull final String dongleId, @NonNull final String coinGroup, @NonNull final String coinName,
								  @NonNull final String receivingAddressPath) {
		final Realm realm = getRealmDefaultInstance();

		DongleAccountModel account =
			realm.where(DongleAccountModel.class)
				.equalTo("dongleId", dongleId)
				.equalTo("coinGroup", coinGroup, Case.INSENSITIVE)
				.equalTo("coinName", coinName, Case.INSENSITIVE)
				.equalTo("receivingAddressPath", receivingAddressPath, Case.INSENSITIVE)
				.findFirst();

		boolean exists = account != null;
		realm.close();
		return exists;
	}

	/**
	 * Deletion must run inside a transaction; returns how many rows were removed, 0 when the
	 * dongle has none.
	 */
	public int deleteAccounts(@NonNull final String dongleId) {
		int result = 0;
		final Realm realm = getRealmDefaultInstance();

		realm.beginTransaction();
		RealmResults<DongleAccountModel> accounts = realm.where(DongleAccountModel.class)
				.equalTo("dongleId", dongleId)
				.findAll();

		if(accounts!= null) {
			// The size is read before deleteAllFromRealm, which empties the results.
			result = accounts.size();
			accounts.deleteAllFromRealm();
		}
		realm.commitTransaction();
		realm.close();
		return result;
	}
	/**
	 * Same as the dongle-wide delete, narrowed to one coin group and name.
	 */
	public int deleteAccounts(@NonNull final String dongleId
							, @NonNull final String coinGroup, @NonNull final String coinName) {
		int result = 0;
		final Realm realm = getRealmDefaultInstance();

		realm.beginTransaction();
		RealmResults<DongleAccountModel> accounts = realm.where(DongleAccountModel.class)
							.equalTo("dongleId", dongleId)
							.equalTo("coinGroup", coinGroup, Case.INSENSITIVE)
							.equalTo("coinName", coinName, Case.INSENSITIVE)
							.findAll();

		if(accounts!= null) {
			result = accounts.size();
			accounts.deleteAllFromRealm();
		}
		realm.commitTransaction();
		realm.close();
		return result;
	}

	/**
	 * Copies each row into a new SyncAccountVO; empty results give an empty list.
	 */
	private List<SyncAccountVO> convertSyncAccountsFromRealmResult(RealmResults<DongleAccountModel> dongleAccounts) {
		List<SyncAccountVO> result = new ArrayList<>();

		for(DongleAccountModel account : dongleAccounts) {
			result.add(convertSyncAccountFromDongleAccountModel(account));
		}

		return result;
	}

	/**
	 * Null input gives null. Group and name are lowercased again, so callers always get lowercase
	 * even for rows stored with another case.
	 */
	private SyncAccountVO convertSyncAccountFromDongleAccountModel(DongleAccountModel dongleAccount) {
		if(dongleAccount == null) {
			return null;
		}

		SyncAccountVO result;

		result = new SyncAccountVO(dongleAccount.getDongleId(),
				dongleAccount.getCoinGroup().toLowerCase(Locale.getDefault()),
				dongleAccount.getCoinName().toLowerCase(Locale.getDefault()),
				dongleAccount.getLabal(),
				dongleAccount.getBalance(),
				dongleAccount.getReceivingAddressPath(),
				dongleAccount.getAddress(),
				dongleAccount.isSyncToDongle());

		return result;
	}
}
