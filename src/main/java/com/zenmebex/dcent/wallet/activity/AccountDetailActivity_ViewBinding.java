/*
 * Connects the three annotated view fields of AccountDetailActivity to views found by resource id
 * under a root view, which defaults to the activity window's decor view. unbind nulls those fields
 * and the stored target.
 */
package com.zenmebex.dcent.wallet.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.customview.QrImageView;

public class AccountDetailActivity_ViewBinding implements Unbinder {

	private AccountDetailActivity target;

	@UiThread
	public AccountDetailActivity_ViewBinding(AccountDetailActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public AccountDetailActivity_ViewBinding(AccountDetailActivity target, View source) {
		this.target = target;

		// Butter Knife's findRequiredViewAsType throws if the id is missing from the layout or the
		// view has another type, naming the field in the message.
		target.mCoinValue = Utils.findRequiredViewAsType(source, R.id.tv_coin_value, "field 'mCoinValue'", TextView.class);
		target.mQrButton = Utils.findRequiredViewAsType(source, R.id.iv_qr, "field 'mQrButton'", QrImageView.class);
		target.mSrlTransaction = Utils.findRequiredViewAsType(source, R.id.srl_transaction, "field 'mSrlTransaction'", SwipeRefreshLayout.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		AccountDetailActivity target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		// Clearing the target first makes a second unbind throw instead of clearing the fields
		// again.
		this.target = null;

		target.mCoinValue = null;
		target.mQrButton = null;
		target.mSrlTransaction = null;
	}
}
