// Stand-in for Realm's io.realm.Case: how RealmQuery.equalTo compares strings.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
