// Stand-in for Realm's io.realm.RealmResults: the stored objects a query found, which can be deleted from the Realm.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final RealmObjectSchema table;
    private final List<E> items;

    RealmResults(Realm realm, RealmObjectSchema table, List<E> items) {
        this.realm = realm;
        this.table = table;
        this.items = items;
    }

    @Override
    public E get(int location) {
        realm.checkOpen();
        return items.get(location);
    }

    @Override
    public int size() {
        realm.checkOpen();
        return items.size();
    }

    /** Deletes these objects from the Realm (inside a write transaction); the results are empty afterwards. */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        table.delete(items);
        items.clear();
        return true;
    }
}
