/*
 * Shows ERC-20 tokens in a RecyclerView, one row each with icon, name, symbol and contract
 * address; tapping a row hands its token to the listener. setTokenList and clear replace the
 * adapter's own list and redraw every row. Rows are inflated by TokenViewHolder.createViewHolder,
 * which binds the holder's view fields through ButterKnife. The click handler calls the listener
 * without a null check, so a listener must be set before any row can be tapped.
 */
package com.zenmebex.dcent.wallet.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.network.vo.Erc20TokenVO;
import com.zenmebex.dcent.wallet.util.EthereumUtils;

import java.util.ArrayList;
import java.util.List;

public class TokenAdapter extends RecyclerView.Adapter<TokenAdapter.TokenViewHolder> {

    private OnTokenSelectListener mTokenSelectListener;
    private List<Erc20TokenVO> mList = new ArrayList<>();

    public void setTokenSelectListener(OnTokenSelectListener tokenSelectListener){
        mTokenSelectListener = tokenSelectListener;
    }
    /**
     * Copies the entries into the adapter's own list, so later edits to the caller's list do not
     * show until it is passed in again; null acts as an empty list.
     */
    public void setTokenList(List<Erc20TokenVO> tokenList){
        mList.clear();
        if (tokenList != null) mList.addAll(tokenList);

        notifyDataSetChanged();
    }

    public void clear(){
        mList.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TokenViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return TokenViewHolder.createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull TokenViewHolder holder, int position) {
        Erc20TokenVO tokenVO = mList.get(position);
        // Names containing "RIF" are checked before "TEMCO" and get a bundled drawable, so "RIF
        // Token" shows ic_rif. Every other token loads its icon by contract address.
        if (tokenVO.getTokenName().contains("RIF")){
            EthereumUtils.loadTokenImage(holder.iv_tokenIcon,R.drawable.ic_rif);
        } else if (tokenVO.getTokenName().contains("TEMCO")){
            EthereumUtils.loadTokenImage(holder.iv_tokenIcon,R.drawable.ic_temco);
        } else
            EthereumUtils.loadTokenImage(holder.iv_tokenIcon,tokenVO.getTokenContractAddress());

        holder.tv_tokenName.setText(tokenVO.getTokenName());
        // A symbol such as "ABC" appears as "(ABC)".
        holder.tv_symbol.setText(String.format("(%s)",tokenVO.getSymbol()));
        holder.tv_contractAddress.setText(tokenVO.getTokenContractAddress());
        // The click handler is replaced on every bind because holders are reused for other
        // positions. The listener is read when the row is tapped, not when it is bound.
        holder.itemView.setOnClickListener(v -> mTokenSelectListener.onTokenSelect(tokenVO));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public interface OnTokenSelectListener{
        void onTokenSelect(Erc20TokenVO tokenVO);
    }

    public static class TokenViewHolder extends RecyclerView.ViewHolder{
        @BindView(R.id.iv_tokenIcon)
        ImageView iv_tokenIcon;
        @BindView(R.id.tv_tokenName)
        TextView tv_tokenName;
        @BindView(R.id.tv_symbol)
        TextView tv_symbol;
        @BindView(R.id.tv_contractAddress)
        TextView tv_contractAddress;
        private TokenViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
        }

        public static TokenViewHolder createViewHolder(ViewGroup parent){
            // attachToRoot is false because the RecyclerView adds the row to its parent itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_erc20_token,parent,false);
            return new TokenViewHolder(view);
        }
    }

}
