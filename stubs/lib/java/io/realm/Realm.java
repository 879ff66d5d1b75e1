// Stand-in for Realm's io.realm.Realm (its native library cannot run on a JVM): an object store kept in memory per
// Realm file for the process and written to that file on each commit, with write transactions, queries and migration.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm {
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "realm-async");
        thread.setDaemon(true);
        return thread;
    });
    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    /** The data as it was when the open write transaction began; null outside a transaction. */
    private Map<String, RealmObjectSchema.State> transactionStart;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.open(configuration);
    }

    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
    }

    static synchronized File getFilesDir() {
        if (filesDir == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` and set a default configuration first");
        }
        return new Realm(configuration);
    }

    public void beginTransaction() {
        checkOpen();
        if (transactionStart != null) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.writeLock.lock();
        transactionStart = store.schema.state();
    }

    /** Stores the transaction's changes; a required String left null undoes them and throws. */
    public void commitTransaction() {
        checkInTransaction();
        try {
            for (RealmObjectSchema objectSchema : store.schema.all()) {
                objectSchema.checkRequired();
            }
            store.save();
        } catch (RuntimeException e) {
            store.schema.restore(transactionStart);
            throw e;
        } finally {
            endTransaction();
        }
    }

    private void cancelTransaction() {
        store.schema.restore(transactionStart);
        endTransaction();
    }

    private void endTransaction() {
        transactionStart = null;
        store.writeLock.unlock();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        return store.schema.table(clazz).newObject(clazz);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, store.schema.table(clazz));
    }

    /** Runs the transaction now on this thread; if it throws, its changes are undone and the error passed on. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    /**
     * Runs the transaction on a background thread with its own Realm, then calls onSuccess or onError on this
     * thread's Looper.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        checkOpen();
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Async transactions need a thread with a Looper for their callbacks");
        }
        final Handler caller = new Handler(looper);
        ASYNC.execute(() -> {
            Throwable failure = null;
            Realm realm = null;
            try {
                realm = new Realm(configuration);
                realm.executeTransaction(transaction);
            } catch (Throwable e) {
                failure = e;
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
            final Throwable error = failure;
            caller.post(() -> {
                if (error == null) {
                    if (onSuccess != null) {
                        onSuccess.onSuccess();
                    }
                } else if (onError != null) {
                    onError.onError(error);
                }
            });
        });
    }

    /** Closing with a write transaction open undoes it. */
    public void close() {
        if (!closed && transactionStart != null) {
            cancelTransaction();
        }
        closed = true;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (transactionStart == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
