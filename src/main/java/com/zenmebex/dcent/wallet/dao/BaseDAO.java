package com.zenmebex.dcent.wallet.dao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Base of the Realm DAOs. init sets the default Realm (schema version and migration from
 * RealmMigrationImpl) once when the application starts; each DAO method then opens and closes its
 * own instance.
 */
public class BaseDAO {

    public static void init(Context context) {
        Realm.init(context);
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .schemaVersion(RealmMigrationImpl.REALM_SCHEME_VERSION)
                .migration(new RealmMigrationImpl())
                .build();
        Realm.setDefaultConfiguration(configuration);
    }

    protected Realm getRealmDefaultInstance() {
        return Realm.getDefaultInstance();
    }

    /**
     * Posts the runnable to the main thread, also when called from it, so listeners always run
     * after the current work.
     */
    protected void runUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
