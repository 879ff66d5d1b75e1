// Stand-in for Realm's io.realm.RealmObject: base class of the stored models. A stored model is the
// object held by the store itself, so changes made to it inside a write transaction are the stored data.
package io.realm;

public abstract class RealmObject {
}
