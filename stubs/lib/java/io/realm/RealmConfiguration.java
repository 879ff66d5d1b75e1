// Stand-in for Realm's io.realm.RealmConfiguration: where a Realm is kept, its schema version and migration.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    private final File file;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        this.file = builder.file;
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    File getFile() {
        return file;
    }

    /**
     * These getters are package-private in this stub, whereas Realm's own RealmConfiguration makes
     * getSchemaVersion and getMigration public.
     */
    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    public static class Builder {
        private final File file;
        private long schemaVersion;
        private RealmMigration migration;

        /** Keeps the Realm as "default.realm" in the files dir given to Realm.init. */
        public Builder() {
            file = new File(Realm.getFilesDir(), "default.realm");
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
