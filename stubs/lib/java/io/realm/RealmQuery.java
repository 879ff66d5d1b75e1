// Stand-in for Realm's io.realm.RealmQuery: equality conditions on fields, an optional sort, then the first match or all.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final RealmObjectSchema table;
    private final List<Condition> conditions = new ArrayList<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, RealmObjectSchema table) {
        this.realm = realm;
        this.table = table;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        table.checkField(fieldName, "String");
        conditions.add(new Condition(fieldName, value, casing == Case.INSENSITIVE));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, boolean value) {
        table.checkField(fieldName, "boolean");
        conditions.add(new Condition(fieldName, value, false));
        return this;
    }

    /** Strings sort by their characters (so "10" before "2"), numbers by value; nulls come first when ascending. */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        table.checkField(fieldName, "");
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    /** Null when nothing matches. */
    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    /** Never null; empty when nothing matches. */
    public RealmResults<E> findAll() {
        // These results are a snapshot of the rows found now, whereas Realm's RealmResults are
        // live and follow later changes to the data.
        return new RealmResults<>(realm, table, find());
    }

    @SuppressWarnings("unchecked")
    private List<E> find() {
        realm.checkOpen();
        List<E> found = new ArrayList<>();
        for (RealmObject row : table.rows()) {
            if (matches(row)) {
                found.add((E) row);
            }
        }
        if (sortField != null) {
            Collections.sort(found, (a, b) -> {
                Comparable<Object> x = (Comparable<Object>) table.get(a, sortField);
                Object y = table.get(b, sortField);
                int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                return sortOrder == Sort.DESCENDING ? -order : order;
            });
        }
        return found;
    }

    private boolean matches(RealmObject row) {
        for (Condition condition : conditions) {
            Object value = table.get(row, condition.fieldName);
            boolean equal = condition.ignoreCase
                    ? value != null && condition.value != null && ((String) value).equalsIgnoreCase((String) condition.value)
                    : (value == null ? condition.value == null : value.equals(condition.value));
            if (!equal) {
                return false;
            }
        }
        return true;
    }

    private static final class Condition {
        final String fieldName;
        final Object value;
        final boolean ignoreCase;

        Condition(String fieldName, Object value, boolean ignoreCase) {
            this.fieldName = fieldName;
            this.value = value;
            this.ignoreCase = ignoreCase;
        }
    }
}
