/*
 * Upgrades the stored Realm schema one version at a time up to REALM_SCHEME_VERSION. migrate tests
 * oldVersion against each step in ascending order and increments it after each step. A database
 * starting at any version from 1 to 5 therefore runs every later step within one call. The steps
 * add Erc20AccountModel, drop its label field, add isTokenExistPrice, add TransactionAddressModel,
 * and add isSyncToDongle to DongleAccountModel.
 */
package com.zenmebex.dcent.wallet.dao;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

class RealmMigrationImpl implements RealmMigration {
    /**
     * migrate handles steps only up to 5 to 6, so any schema change that raises this value needs a
     * matching step added below.
     */
    public static final int REALM_SCHEME_VERSION = 6;

    /**
     * newVersion is not read; which steps run depends only on oldVersion.
     */
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // Step 1 to 2 creates the class only if it is absent, so an existing class is left
        // untouched. REQUIRED string fields cannot hold null, while tokenBalance is added without
        // that attribute.
        if (oldVersion == 1) {
            RealmSchema realmSchema = realm.getSchema();
            // Erc20AccountModel을 추가.
            if (!realmSchema.contains("Erc20AccountModel")) {
                realmSchema.create("Erc20AccountModel")
                        .addField("dongleId", String.class, FieldAttribute.REQUIRED)
                        .addField("coinGroup", String.class, FieldAttribute.REQUIRED)
                        .addField("coinName", String.class, FieldAttribute.REQUIRED)
                        .addField("receivingAddressPath", String.class, FieldAttribute.REQUIRED)
                        .addField("contractAddress", String.class, FieldAttribute.REQUIRED)
                        .addField("tokenName", String.class, FieldAttribute.REQUIRED)
                        .addField("tokenSymbol", String.class, FieldAttribute.REQUIRED)
                        .addField("label", String.class, FieldAttribute.REQUIRED)
                        .addField("decimals", int.class)
                        .addField("tokenBalance", String.class)
                ;
            }
            // Advancing oldVersion lets the next step's check match within this same call.
            oldVersion++;
        }

        // Step 2 to 3 assumes Erc20AccountModel exists; for databases that passed through step 1,
        // it does.
        if (oldVersion == 2) {
            RealmSchema realmSchema = realm.getSchema();
            // Erc20AccountModel에서 'label' 을 제거.
            realmSchema.get("Erc20AccountModel")
                    .removeField("label");
            oldVersion++;
        }

        // Step 3 to 4 adds a primitive boolean, which existing rows read as false.
        if (oldVersion == 3) {
            RealmSchema realmSchema = realm.getSchema();
            // Erc20Account에 'isTokenExistPrice' 을 추가.
            realmSchema.get("Erc20AccountModel")
                    .addField("isTokenExistPrice", boolean.class);
            oldVersion++;
        }

        // Step 4 to 5 creates the transaction cache class only if absent; date is a primitive
        // long, and every string field is REQUIRED.
        if (oldVersion == 4) {
            RealmSchema realmSchema = realm.getSchema();
            // Transaction Address Model을 추가.
            if (!realmSchema.contains("TransactionAddressModel")) {
                realmSchema.create("TransactionAddressModel")
                        .addField("coinGroup", String.class, FieldAttribute.REQUIRED)
                        .addField("coinName", String.class, FieldAttribute.REQUIRED)
                        .addField("accountAddress", String.class, FieldAttribute.REQUIRED)
                        .addField("txHash", String.class, FieldAttribute.REQUIRED)
                        .addField("fromAddress", String.class, FieldAttribute.REQUIRED)
                        .addField("toAddress", String.class, FieldAttribute.REQUIRED)
                        .addField("date", long.class)
                ;
            }
            oldVersion++;
        }

        // Step 5 to 6 is the last step, so oldVersion is not advanced afterwards.
        if (oldVersion == 5) {
            RealmSchema realmSchema = realm.getSchema();
            realmSchema.get("DongleAccountModel").addField("isSyncToDongle", boolean.class);
        }
    }
}
