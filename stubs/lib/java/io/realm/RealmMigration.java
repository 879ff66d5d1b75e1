// Stand-in for Realm's io.realm.RealmMigration: upgrades a stored schema from an older version.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
