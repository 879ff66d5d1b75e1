// Stand-in for cwac-endless's EndlessAdapter: wraps a ListAdapter and shows a pending row at its end; when that row
// is shown, the next page is fetched by cacheInBackground off the UI thread and added by appendCachedData on it.
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class EndlessAdapter extends BaseAdapter {
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "endless-adapter");
        thread.setDaemon(true);
        return thread;
    });

    private final ListAdapter wrapped;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /** False once cacheInBackground said there is no more to load; the pending row then goes away. */
    private boolean keepOnAppending = true;
    private boolean loading;
    private View pendingView;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** The row shown at the end while the next page loads. */
    protected abstract View getPendingView(ViewGroup parent);

    /** Runs off the UI thread and fetches the next page; returns false when there is nothing more after it. */
    protected abstract boolean cacheInBackground();

    /** Runs on the UI thread after cacheInBackground and adds what it fetched to the wrapped adapter. */
    protected abstract void appendCachedData();

    protected ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    private boolean isPending(int position) {
        return keepOnAppending && position == wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isPending(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPending(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    /** The pending row is never recycled into a wrapped row. */
    @Override
    public int getItemViewType(int position) {
        return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPending(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPending(position)) {
            return wrapped.getView(position, convertView, parent);
        }
        if (pendingView == null) {
            pendingView = getPendingView(parent);
        }
        if (!loading) {
            loading = true;
            LOADER.execute(this::loadNextPage);
        }
        return pendingView;
    }

    private void loadNextPage() {
        boolean more;
        try {
            more = cacheInBackground();
        } catch (RuntimeException e) {
            Log.e("EndlessAdapter", "Loading the next page failed", e);
            more = false;
        }
        final boolean hasMore = more;
        uiHandler.post(() -> {
            keepOnAppending = hasMore;
            loading = false;
            pendingView = null;
            appendCachedData();
            notifyDataSetChanged();
        });
    }
}
