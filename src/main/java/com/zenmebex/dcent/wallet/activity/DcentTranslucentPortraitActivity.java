/*
 * Activity base that asks for portrait orientation in onCreate, routing the request through an
 * override that drops every orientation request on API level 26 and passes it to the framework on
 * all other levels.
 */
package com.zenmebex.dcent.wallet.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class DcentTranslucentPortraitActivity extends  AppCompatActivity
{
    @Override
    public void setRequestedOrientation(int requestedOrientation) {

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O){
            // If oreo, do nothing.
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
