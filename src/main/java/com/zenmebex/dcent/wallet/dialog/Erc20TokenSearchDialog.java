/*
 * Lets the user search tokens for one of four coin types and returns the chosen token to a
 * listener. newInstance checks the coin type and stores it in the arguments, and onCreate reads it
 * back. Building the view wires up the symbol input, the adapter, the empty-list label and the
 * selection callback. requestSearchToken queries EtheApiManager, and results are posted back to
 * the main thread. Each search gets its own AtomicBoolean cancel flag. Starting a new search, or
 * destroying the view, sets the previous flag, so late results are dropped rather than drawn.
 */
package com.zenmebex.dcent.wallet.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.WalletApplication;
import com.zenmebex.dcent.wallet.adapter.TokenAdapter;
import com.zenmebex.dcent.wallet.network.EtheApiManager;
import com.zenmebex.dcent.wallet.network.vo.Erc20TokenVO;
import com.zenmebex.dcent.wallet.util.AfterTextChangedTextWatcher;

import java.util.concurrent.atomic.AtomicBoolean;

public class Erc20TokenSearchDialog extends AppCompatDialogFragment {
    public static final String TAG = "Erc20TokenSearchDialog";
    /**
     * Argument key under which newInstance stores the coin type and onCreate reads it back.
     */
    public static final String ARGS_COIN_TYPE = "args_coin_type";

    @BindView(R.id.tx_tokenSearchTitle)
    TextView tx_tokenSearchTitle;
    @BindView(R.id.et_tokenSymbol)
    EditText et_tokenSymbol;
    @BindView(R.id.btn_searchToken)
    Button btn_searchToken;
    @BindView(R.id.pb_tokens)
    ProgressBar pb_tokens;
    @BindView(R.id.rv_tokens)
    RecyclerView rv_tokens;
    @BindView(R.id.tv_emptyTokens)
    TextView tv_emptyTokens;
    private CoinType mCoinType;
    /**
     * Cancel flag of the current search. It is set to true and replaced, never reset, when the
     * next search starts.
     */
    AtomicBoolean bIsTokenSearchCancel = new AtomicBoolean(false);
    private TokenAdapter mTokenAdapter;
    private Unbinder mUnbinder;

    public interface OnTokenSelectListener {
        void onSelectToken(Erc20TokenVO token);
    }

    /**
     * Receives the selected token. It is called without a null check, so it must be set before the
     * user can pick a row.
     */
    private OnTokenSelectListener mListener;

    /**
     * Only ERC20, ERC20_KOVAN, RRC20 and RRC20_TESTNET are accepted. Any other type throws a
     * RuntimeException that names it.
     */
    public static Erc20TokenSearchDialog newInstance(CoinType coinType) {
        boolean bIsSupportCoinType = false;

        switch (coinType) {
            case ERC20:
            case ERC20_KOVAN:
            case RRC20:
            case RRC20_TESTNET:
                bIsSupportCoinType = true;
                break;
            default:
                break;
        }

        if (!bIsSupportCoinType) {
            throw new RuntimeException(
                    String.format("Not support coinType.(coinType : %s)", coinType != null ? coinType.name() : "null")  );
        }

        Bundle args = new Bundle();
        args.putSerializable(ARGS_COIN_TYPE, coinType);

        Erc20TokenSearchDialog fragment = new Erc20TokenSearchDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnTokenSelectListener(OnTokenSelectListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);

        // This requires the fragment to have been created through newInstance, since it reads the
        // arguments bundle that newInstance sets.
        mCoinType = (CoinType)getArguments().getSerializable(ARGS_COIN_TYPE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Widens the dialog window to full screen once it starts. The null check covers a
            // fragment that is not being shown as a dialog.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Taps outside the dialog do not close it, but a back press still does, since cancelable
        // is left unchanged.
        getDialog().setCanceledOnTouchOutside(false);

        View v = inflater.inflate(R.layout.erc20_token_search_dialog, container, false);
        mUnbinder = ButterKnife.bind(this, v);

        // For RRC20 types the symbol field is disabled, and the search that onViewCreated starts
        // uses whatever text the field holds, trimmed.
        if(mCoinType == CoinType.RRC20 || mCoinType == CoinType.RRC20_TESTNET) {
            et_tokenSymbol.setEnabled(false);
        }

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mCoinType == CoinType.RRC20 || mCoinType == CoinType.RRC20_TESTNET) {
            tx_tokenSearchTitle.setText(getString(R.string.erc20_token_search_dialog_title, "RRC20"));
        } else {
            tx_tokenSearchTitle.setText(getString(R.string.erc20_token_search_dialog_title, "ERC20"));
        }

        // Enables search only at three or more characters, counted before trimming. For example,
        // "DA" leaves it disabled and "DAI" enables it. Until the first edit, the button keeps its
        // layout state.
        et_tokenSymbol.addTextChangedListener(new AfterTextChangedTextWatcher(editable -> {
            if (editable.length() < 3) {
                btn_searchToken.setEnabled(false);
            }
            else {
                btn_searchToken.setEnabled(true);
            }
        }));

        mTokenAdapter = new TokenAdapter();
        // A tapped row is passed to the listener first, then the dialog closes. Closing allows
        // state loss so it works even after the host has saved its state.
        mTokenAdapter.setTokenSelectListener(vo -> {
            mListener.onSelectToken(vo);
            dismissAllowingStateLoss();
        });
        mTokenAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Only full-data-change notifications update the label. It shows when the adapter
                // holds zero items.
                tv_emptyTokens.setVisibility(mTokenAdapter.getItemCount() <= 0 ? View.VISIBLE:View.GONE);
            }
        });
        rv_tokens.setAdapter(mTokenAdapter);
        rv_tokens.addItemDecoration(new DividerItemDecoration(rv_tokens.getContext(), DividerItemDecoration.VERTICAL));

        if(mCoinType == CoinType.RRC20 || mCoinType == CoinType.RRC20_TESTNET)
            requestSearchToken();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any search still running, so its posted result returns early instead of touching
        // views that are being unbound.
        bIsTokenSearchCancel.set(true);
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    @OnClick(R.id.btn_searchToken)
    public void requestSearchToken() {
        // Order matters here: the old flag is cancelled before a new one replaces it. The list and
        // the empty label are cleared, so only the spinner shows while the search runs.
        pb_tokens.setVisibility(View.VISIBLE);
        bIsTokenSearchCancel.set(true);
        bIsTokenSearchCancel = new AtomicBoolean(false);
        mTokenAdapter.clear();
        tv_emptyTokens.setVisibility(View.GONE);

        String symbol = et_tokenSymbol.getText().toString().trim();
        // Captures this search's own flag in a local, because the field is replaced by the next
        // search. The callback must test the flag it started with, not the latest one.
        final AtomicBoolean searchCancel = bIsTokenSearchCancel;

        EtheApiManager.getApiInstance(mCoinType).getTokenList(symbol, bIsTokenSearchCancel, list -> {
            // The result is handed to the main thread before any view is touched. The cancel check
            // runs there, just before the views are changed.
            WalletApplication.getInstance().getMainHandler().post(() -> {
                if (searchCancel.get()) {
                    return;
                }
                pb_tokens.setVisibility(View.GONE);
                Log.d(getClass().getName(), "search list " + list.size());
                mTokenAdapter.setTokenList(list);
            });
        });
    }
}
