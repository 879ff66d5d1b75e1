// Stand-in for Realm's io.realm.RealmSchema: the stored classes of one Realm, by class name.
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    public synchronized boolean contains(String className) {
        return classes.containsKey(className);
    }

    public synchronized RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema(className);
        classes.put(className, schema);
        return schema;
    }

    /** Null when the class is not stored. */
    public synchronized RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    /** The class a model is stored in (named as the model), made from the model when first used. */
    synchronized RealmObjectSchema table(Class<? extends RealmObject> modelClass) {
        RealmObjectSchema schema = classes.get(modelClass.getSimpleName());
        if (schema == null) {
            schema = create(modelClass.getSimpleName());
            schema.defineFrom(modelClass);
        }
        schema.bind(modelClass);
        return schema;
    }

    synchronized List<RealmObjectSchema> all() {
        return new ArrayList<>(classes.values());
    }

    synchronized void add(RealmObjectSchema schema) {
        classes.put(schema.className, schema);
    }

    synchronized Map<String, RealmObjectSchema.State> state() {
        Map<String, RealmObjectSchema.State> state = new HashMap<>();
        for (RealmObjectSchema schema : classes.values()) {
            state.put(schema.className, schema.state());
        }
        return state;
    }

    synchronized void restore(Map<String, RealmObjectSchema.State> state) {
        for (RealmObjectSchema schema : classes.values()) {
            schema.restore(state.get(schema.className));
        }
    }
}
