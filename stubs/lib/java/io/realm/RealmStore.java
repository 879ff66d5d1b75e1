// Part of the io.realm stand-in (Realm itself cannot run on a JVM): the data of one Realm file, kept in memory
// for the whole process and written to the file as JSON on every commit.
package io.realm;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    /** Held by the one thread that has a write transaction open. */
    final ReentrantLock writeLock = new ReentrantLock();
    final RealmSchema schema = new RealmSchema();
    private final File file;
    private long version;

    private RealmStore(File file, long version) {
        this.file = file;
        this.version = version;
    }

    /** The store of the configuration's file: read from the file once per process, then migrated if older. */
    static RealmStore open(RealmConfiguration configuration) {
        synchronized (STORES) {
            String key = configuration.getFile().getAbsolutePath();
            RealmStore store = STORES.get(key);
            if (store == null) {
                store = new RealmStore(configuration.getFile(), configuration.getSchemaVersion());
                if (store.file.exists()) {
                    store.load();
                }
                STORES.put(key, store);
            }
            try {
                store.upgrade(configuration);
            } catch (RuntimeException e) {
                // The file still holds the old version; it is read again on the next open.
                STORES.remove(key);
                throw e;
            }
            return store;
        }
    }

    private void upgrade(RealmConfiguration configuration) {
        long wanted = configuration.getSchemaVersion();
        if (version > wanted) {
            throw new IllegalArgumentException("Provided schema version " + wanted + " is less than last set version " + version + ".");
        }
        if (version < wanted) {
            // In this case Realm throws RealmMigrationNeededException, while this stub throws
            // IllegalStateException.
            if (configuration.getMigration() == null) {
                throw new IllegalStateException("Migration is required from version " + version + " to " + wanted + " but none is set.");
            }
            writeLock.lock();
            try {
                for (RealmObjectSchema objectSchema : schema.all()) {
                    objectSchema.unbind();
                }
                configuration.getMigration().migrate(new DynamicRealm(schema), version, wanted);
                version = wanted;
                save();
            } finally {
                writeLock.unlock();
            }
        }
    }

    private void load() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            version = root.getLong("version");
            JSONObject classes = root.getJSONObject("classes");
            for (Iterator<String> names = classes.keys(); names.hasNext(); ) {
                String name = names.next();
                schema.add(RealmObjectSchema.fromJson(name, classes.getJSONObject(name)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the Realm file " + file, e);
        }
    }

    /**
     * This stub writes the data as JSON text, through a temporary file and a rename, instead of
     * Realm's own binary file format, so files written here and by Realm cannot be read by the
     * other.
     */
    void save() {
        File temp = new File(file.getPath() + ".tmp");
        try {
            JSONObject classes = new JSONObject();
            for (RealmObjectSchema objectSchema : schema.all()) {
                classes.put(objectSchema.className, objectSchema.toJson());
            }
            JSONObject root = new JSONObject().put("version", version).put("classes", classes);
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot rename " + temp + " to " + file);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot write the Realm file " + file, e);
        }
    }
}
