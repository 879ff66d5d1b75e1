/*
 * View holder for the add-account card, whose button adds an AddAccountFragment to the hosting
 * activity and puts that change on the back stack.
 */
package com.zenmebex.dcent.wallet.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.activity.AddAccountFragment;

public class AddAccountViewHolder extends CoinCardViewHolder {

    /**
     * Private, so holders are created only through createViewHolder, which also wires the button.
     */
    private AddAccountViewHolder(View itemView) {
        super(itemView);
    }

    public static AddAccountViewHolder createViewHolder(ViewGroup parent, Context context) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_account, parent, false);
        AddAccountViewHolder holder = new AddAccountViewHolder(v);

        Button action = v.findViewById(R.id.btn_add_account);
        action.setOnClickListener(v1 -> {
            // The context must be an AppCompatActivity whose layout contains R.id.frame_container.
            // add keeps the current screen underneath, and addToBackStack lets Back remove the new
            // fragment.
            FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, new AddAccountFragment());
            transaction.addToBackStack(null);
            transaction.commit();
        });
        return holder;
    }
}
