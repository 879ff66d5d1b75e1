// Stand-in for Realm's io.realm.RealmObjectSchema: one stored class, that is its fields and its rows.
package io.realm;

import io.realm.annotations.Required;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {
    final String className;
    /** Field name to type: "String" (required), "String?" (nullable), "int", "long" or "boolean". */
    private final Map<String, String> fields = new LinkedHashMap<>();
    /** Rows as values while no model class is bound: read from the file or changed by a migration. */
    private List<Map<String, Object>> raw = new ArrayList<>();
    /** Rows as the model objects themselves once a model class is bound. */
    private final List<RealmObject> rows = new ArrayList<>();
    private Class<?> type;
    private Map<String, Field> javaFields;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public synchronized RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        checkUnbound();
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        String kind = kind(fieldType, Arrays.asList(attributes).contains(FieldAttribute.REQUIRED));
        fields.put(fieldName, kind);
        for (Map<String, Object> row : raw) {
            row.put(fieldName, initialValue(kind));
        }
        return this;
    }

    public synchronized RealmObjectSchema removeField(String fieldName) {
        checkUnbound();
        if (fields.remove(fieldName) == null) {
            throw new IllegalStateException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
        for (Map<String, Object> row : raw) {
            row.remove(fieldName);
        }
        return this;
    }

    private void checkUnbound() {
        if (type != null) {
            throw new IllegalStateException("The schema of '" + className + "' can only change in a migration");
        }
    }

    static String kind(Class<?> fieldType, boolean required) {
        if (fieldType == String.class) {
            return required ? "String" : "String?";
        } else if (fieldType == int.class || fieldType == long.class || fieldType == boolean.class) {
            return fieldType.getName();
        }
        // This stub accepts only String, int, long and boolean fields, whereas Realm also stores
        // types such as double, float, Date and byte[].
        throw new IllegalArgumentException("Unsupported field type: " + fieldType);
    }

    private static Object initialValue(String kind) {
        switch (kind) {
            case "String": return "";
            case "int": return 0;
            case "long": return 0L;
            case "boolean": return false;
            default: return null;
        }
    }

    /** The stored fields of a model class: its instance fields, @Required Strings and primitives being required. */
    static Map<String, Field> modelFields(Class<?> modelClass) {
        Map<String, Field> result = new LinkedHashMap<>();
        for (Field field : modelClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                field.setAccessible(true);
                result.put(field.getName(), field);
            }
        }
        return result;
    }

    private static Map<String, String> kinds(Map<String, Field> modelFields) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Field field : modelFields.values()) {
            result.put(field.getName(), kind(field.getType(),
                    field.getType().isPrimitive() || field.isAnnotationPresent(Required.class)));
        }
        return result;
    }

    /** Sets the fields of a new class from its model class (a class first used after the store was made). */
    synchronized void defineFrom(Class<?> modelClass) {
        fields.putAll(kinds(modelFields(modelClass)));
    }

    /** Turns the stored rows into objects of the model class; the stored fields must be the model's. */
    synchronized void bind(Class<? extends RealmObject> modelClass) {
        if (type == modelClass) {
            return;
        }
        Map<String, Field> found = modelFields(modelClass);
        Map<String, String> expected = kinds(found);
        // A stored class whose fields differ from its model fails here, at the class's first use,
        // with IllegalStateException; Realm checks the whole schema when the Realm is opened and
        // throws RealmMigrationNeededException instead.
        if (!expected.equals(fields)) {
            throw new IllegalStateException("Migration is required: '" + className + "' is stored with fields "
                    + fields + " but its model has " + expected);
        }
        type = modelClass;
        javaFields = found;
        for (Map<String, Object> values : raw) {
            RealmObject row = instantiate();
            for (Map.Entry<String, Object> value : values.entrySet()) {
                set(row, value.getKey(), value.getValue());
            }
            rows.add(row);
        }
        raw = null;
    }

    synchronized void unbind() {
        if (type != null) {
            raw = values();
            rows.clear();
            type = null;
            javaFields = null;
        }
    }

    private RealmObject instantiate() {
        try {
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    synchronized <E extends RealmObject> E newObject(Class<E> modelClass) {
        E row = modelClass.cast(instantiate());
        for (Map.Entry<String, String> field : fields.entrySet()) {
            set(row, field.getKey(), initialValue(field.getValue()));
        }
        rows.add(row);
        return row;
    }

    synchronized List<RealmObject> rows() {
        return new ArrayList<>(rows);
    }

    synchronized void delete(Collection<? extends RealmObject> deleted) {
        // Deleted objects stay readable plain objects in this stub, whereas in Realm a deleted
        // object becomes invalid and any access to it throws.
        rows.removeAll(deleted);
    }

    /** Throws when the field is missing or its type does not start with the given kind. */
    synchronized void checkField(String fieldName, String kind) {
        String stored = fields.get(fieldName);
        if (stored == null) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + className + "'.");
        }
        if (!stored.startsWith(kind)) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is of type " + stored + ", not " + kind);
        }
    }

    Object get(RealmObject row, String fieldName) {
        try {
            return javaFields.get(fieldName).get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void set(RealmObject row, String fieldName, Object value) {
        try {
            javaFields.get(fieldName).set(row, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Field values of every row, in row order. */
    private List<Map<String, Object>> values() {
        List<Map<String, Object>> result = new ArrayList<>();
        if (type == null) {
            for (Map<String, Object> values : raw) {
                result.add(new HashMap<>(values));
            }
        } else {
            for (RealmObject row : rows) {
                Map<String, Object> values = new HashMap<>();
                for (String fieldName : fields.keySet()) {
                    values.put(fieldName, get(row, fieldName));
                }
                result.add(values);
            }
        }
        return result;
    }

    /**
     * A required String holding null is caught only here, at commit, in this stub; Realm's managed
     * objects throw as soon as such a field is set to null.
     */
    synchronized void checkRequired() {
        if (type == null) {
            return;
        }
        for (RealmObject row : rows) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getValue().equals("String") && get(row, field.getKey()) == null) {
                    throw new IllegalArgumentException("Trying to set non-nullable field '" + field.getKey() + "' to null.");
                }
            }
        }
    }

    /** What a write transaction may change: the rows and their field values. */
    static final class State {
        private final List<RealmObject> rows;
        private final List<Map<String, Object>> values;

        private State(List<RealmObject> rows, List<Map<String, Object>> values) {
            this.rows = rows;
            this.values = values;
        }
    }

    synchronized State state() {
        return new State(type == null ? null : new ArrayList<>(rows), values());
    }

    /** Puts back a state taken before a write transaction; a null state (class made since) empties the rows. */
    synchronized void restore(State state) {
        rows.clear();
        if (state == null) {
            if (type == null) {
                raw.clear();
            }
        } else if (state.rows == null) {
            type = null;
            javaFields = null;
            raw = state.values;
        } else {
            rows.addAll(state.rows);
            for (int i = 0; i < rows.size(); i++) {
                for (Map.Entry<String, Object> value : state.values.get(i).entrySet()) {
                    set(rows.get(i), value.getKey(), value.getValue());
                }
            }
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject fieldsJson = new JSONObject();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            fieldsJson.put(field.getKey(), field.getValue());
        }
        JSONArray rowsJson = new JSONArray();
        for (Map<String, Object> values : values()) {
            JSONObject rowJson = new JSONObject();
            for (String fieldName : fields.keySet()) {
                Object value = values.get(fieldName);
                rowJson.put(fieldName, value == null ? JSONObject.NULL : value);
            }
            rowsJson.put(rowJson);
        }
        return new JSONObject().put("fields", fieldsJson).put("rows", rowsJson);
    }

    static RealmObjectSchema fromJson(String className, JSONObject json) throws JSONException {
        RealmObjectSchema schema = new RealmObjectSchema(className);
        JSONObject fieldsJson = json.getJSONObject("fields");
        JSONArray names = fieldsJson.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            schema.fields.put(names.getString(i), fieldsJson.getString(names.getString(i)));
        }
        JSONArray rowsJson = json.getJSONArray("rows");
        for (int i = 0; i < rowsJson.length(); i++) {
            JSONObject rowJson = rowsJson.getJSONObject(i);
            Map<String, Object> values = new HashMap<>();
            for (Map.Entry<String, String> field : schema.fields.entrySet()) {
                String name = field.getKey();
                Object value;
                if (!rowJson.has(name) || rowJson.isNull(name)) {
                    value = initialValue(field.getValue());
                } else if (field.getValue().equals("int")) {
                    value = rowJson.getInt(name);
                } else if (field.getValue().equals("long")) {
                    value = rowJson.getLong(name);
                } else if (field.getValue().equals("boolean")) {
                    value = rowJson.getBoolean(name);
                } else {
                    value = rowJson.getString(name);
                }
                values.put(name, value);
            }
            schema.raw.add(values);
        }
        return schema;
    }
}
