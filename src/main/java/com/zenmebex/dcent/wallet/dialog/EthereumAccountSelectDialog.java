/*
 * Shows a dialog that lists the accounts stored for the last synced device, filtered by the base
 * chain behind a token coin type, and hands the tapped account to a listener. newInstance checks
 * the coin type and stores it in the arguments, and onCreate reads it back. onViewCreated sets the
 * texts, wires swipe refresh and the adapter, then loads the accounts. loadAccounts reads them on
 * a worker thread and posts them to the main handler. There the adapter replaces its list and an
 * observer shows or hides the empty label.
 */
package com.zenmebex.dcent.wallet.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.WalletApplication;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.util.DCentCommonUtil;

import java.util.ArrayList;
import java.util.List;

public class EthereumAccountSelectDialog extends AppCompatDialogFragment {
	public static final String TAG = "EthereumAccountSelectDialog";
	public static final String ARGS_COIN_TYPE = "args_coin_type";
	private CoinType mCoinType;
	private EthereumAccountAdapter mAdapter;
	private OnEthereumAccountSelectListener mLisetner;

	@BindView(R.id.tv_coin_select_dialog_title)
	TextView tv_coin_select_dialog_title;
	@BindView(R.id.slr_accounts)
	SwipeRefreshLayout mSwipeRefreshLayout;
	@BindView(R.id.rv_accounts)
	RecyclerView rv_accounts;
	@BindView(R.id.tv_emptyAccounts)
	TextView tv_emptyAccounts;

	/**
	 * Only ERC20, ERC20_KOVAN, RRC20 and RRC20_TESTNET are accepted; every other coin type throws
	 * a RuntimeException before any dialog is created.
	 */
	public static EthereumAccountSelectDialog newInstance(CoinType coinType) {
		boolean isSupportCoinType = false;
		switch (coinType) {
		case ERC20:
		case ERC20_KOVAN:
		case RRC20:
		case RRC20_TESTNET:
			isSupportCoinType = true;
			break;
		default:
			isSupportCoinType = false;
			break;
		}

		if (!isSupportCoinType) {
			throw new RuntimeException(String.format(
					"Not support coinType.(coinType : %s)", coinType != null ? coinType.name() : "null"));
		}

		Bundle arguments = new Bundle();
		// Keeping the type in the arguments lets a recreated fragment restore it in onCreate.
		arguments.putSerializable(ARGS_COIN_TYPE, coinType);
		EthereumAccountSelectDialog dialog = new EthereumAccountSelectDialog();
		dialog.setArguments(arguments);
		return dialog;
	}

	public void setOnEthereumAccountSelectListener(OnEthereumAccountSelectListener listener) {
		this.mLisetner = listener;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mCoinType and the listener across configuration changes.
		setRetainInstance(true);
		setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
		mCoinType = (CoinType) getArguments().getSerializable(ARGS_COIN_TYPE);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Touches outside the dialog do not close it, so a tap on a row is the path that reports a
		// selection.
		this.getDialog().setCanceledOnTouchOutside(false);
		View view = inflater.inflate(R.layout.ethereum_account_select_dialog, container, false);
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Both RSK types get the RSK title and empty text; both Ethereum token types fall to the
		// Ethereum strings.
		if (mCoinType == CoinType.RRC20 || mCoinType == CoinType.RRC20_TESTNET) {
			tv_coin_select_dialog_title.setText(getString(R.string.rsk_account_select_dialog_title));
			tv_emptyAccounts.setText(getString(R.string.rsk_accounts_not_exist));
		} else {
			tv_coin_select_dialog_title.setText(getString(R.string.ethereum_account_select_dialog_title));
			tv_emptyAccounts.setText(getString(R.string.ethereum_accounts_not_exist));
		}
		mSwipeRefreshLayout.setOnRefreshListener(() -> loadAccounts());
		mAdapter = new EthereumAccountAdapter();
		// Only onChanged is overridden, which matches setAccountList's notifyDataSetChanged; the
		// label shows when the count is 0 and hides otherwise.
		mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				tv_emptyAccounts.setVisibility(mAdapter.getItemCount() <= 0 ? View.VISIBLE : View.GONE);
			}
		});
		rv_accounts.setAdapter(mAdapter);
		loadAccounts();
	}

	/**
	 * Shows the spinner first. With no synced device ID it shows the empty label, stops the
	 * spinner, shows a toast and returns, leaving the adapter's current list as it is.
	 */
	private void loadAccounts() {
		setRefreshProgress(true);
		String lastSyncedDongleId = MbwManager.getInstance(getContext()).getDcentManager().getLastSyncedDongleId();
		if (DCentCommonUtil.isEmptyString(lastSyncedDongleId)) {
			tv_emptyAccounts.setVisibility(View.VISIBLE);
			setRefreshProgress(false);
			Dcent.showToast(getContext(), R.string.please_connect_dcent_dongle);
			return;
		}

		// The DAO read runs off the main thread, and the result is posted back because the adapter
		// and spinner may be changed only on the UI thread.
		new Thread(() -> {
			String coinGroup = null;
			String coinName = null;
			// Token types map to their base chain. For example, RRC20_TESTNET queries with
			// RSK_TESTNET's group and name, so the listed accounts are the chain accounts that
			// hold the tokens.
			switch (mCoinType) {
			case ERC20 :
				coinGroup = CoinType.ETHEREUM.getCoinGroup();
				coinName = CoinType.ETHEREUM.getCoinName();
				break;
			case ERC20_KOVAN :
				coinGroup = CoinType.ETHEREUM_KOVAN.getCoinGroup();
				coinName = CoinType.ETHEREUM_KOVAN.getCoinName();
				break;
			case RRC20 :
				coinGroup = CoinType.RSK.getCoinGroup();
				coinName = CoinType.RSK.getCoinName();
				break;
			case RRC20_TESTNET :
				coinGroup = CoinType.RSK_TESTNET.getCoinGroup();
				coinName = CoinType.RSK_TESTNET.getCoinName();
				break;
			}

			List<SyncAccountVO> accounts = DongleAccountDAO.getInstance().retrieveAccounts(
					lastSyncedDongleId, coinGroup, coinName);
			WalletApplication.getInstance().getMainHandler().post(() -> {
				mAdapter.setAccountList(accounts);
				setRefreshProgress(false);
			});

		}).start();
	}

	private void setRefreshProgress(boolean isRefresh) {
		// Posting to the view's queue lets the spinner state be set from any thread, and it takes
		// effect after the layout has run, as it does on the first load in onViewCreated.
		mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(isRefresh));
	}

//────────────────────────────────────────────────────────────────────────────────────────────────────────
// EthereumAccountAdapter
//────────────────────────────────────────────────────────────────────────────────────────────────────────
	private class EthereumAccountAdapter extends RecyclerView.Adapter<SyncAccountViewHolder> {
		/**
		 * The adapter's own list. setAccountList copies the given elements into it, so later
		 * changes to the caller's list are not seen.
		 */
		private List<SyncAccountVO> mList = new ArrayList<>();

		/**
		 * Replaces the whole contents. An empty list leaves zero items and shows the empty label;
		 * a null list throws in addAll.
		 */
		public void setAccountList(List<SyncAccountVO> list) {
			mList.clear();
			mList.addAll(list);
			notifyDataSetChanged();
		}

		@NonNull
		@Override
		public SyncAccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return SyncAccountViewHolder.createViewHolder(parent);
		}

		@Override
		public void onBindViewHolder(@NonNull SyncAccountViewHolder holder, int position) {
			SyncAccountVO syncAccountVO = mList.get(position);
			holder.tv_accountName.setText(syncAccountVO.getLabel());
			holder.tv_accountAddress.setText(syncAccountVO.getAddress());
			holder.tv_accountBalance.setText(syncAccountVO.getBalance());
			// A tap passes this row's account to the listener from
			// setOnEthereumAccountSelectListener, then dismisses with state loss allowed, so the
			// tap still closes the dialog after its state has been saved.
			holder.itemView.setOnClickListener(view -> {
				mLisetner.onSelectAccount(syncAccountVO);
				dismissAllowingStateLoss();
			});
		}

		@Override
		public int getItemCount() {
			return mList.size();
		}
	}

//────────────────────────────────────────────────────────────────────────────────────────────────────────
// SyncAccountViewHolder
//────────────────────────────────────────────────────────────────────────────────────────────────────────
	static class SyncAccountViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.tv_accountName)
		TextView tv_accountName;
		@BindView(R.id.tv_accountAddress)
		TextView tv_accountAddress;
		@BindView(R.id.tv_accountBalance)
		TextView tv_accountBalance;

		SyncAccountViewHolder(View itemView) {
			super(itemView);
		}

		public static SyncAccountViewHolder createViewHolder(ViewGroup parent) {
			// The parent supplies layout parameters, but attachToRoot is false because the
			// RecyclerView attaches the row itself.
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ethereum_account, parent, false);
			SyncAccountViewHolder viewHolder = new SyncAccountViewHolder(itemView);
			ButterKnife.bind(viewHolder, itemView);
			return viewHolder;
		}
	}

//────────────────────────────────────────────────────────────────────────────────────────────────────────
// OnEthereumAccountSelectListener
//────────────────────────────────────────────────────────────────────────────────────────────────────────
	public interface OnEthereumAccountSelectListener {
		/**
		 * Called on the main thread once per row tap, just before the dialog closes.
		 */
		void onSelectAccount(SyncAccountVO account);
	}
}
