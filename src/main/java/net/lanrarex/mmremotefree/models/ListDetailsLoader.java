/*
 * Keeps a queue of list positions whose LibraryNode details are still missing, and feeds them to a
 * subclass fetch in sorted batches, one batch at a time. onScroll reports the visible range. After
 * a 50 ms quiet period, a new thread scans around that range and stops adding once 20 positions
 * are pending. run snapshots the queue and hands it to the executor, and mIsRunning blocks a
 * second batch until postLoad clears it. postLoad drops the finished positions, notifies listeners
 * on the main thread and starts the next batch if positions remain. Additions, removals and
 * snapshots of the queue take _listLock, since the scroll, scan, fetch and callback threads all
 * touch it.
 */
package net.lanrarex.mmremotefree.models;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.listeners.IListDetailsLoaderListener;
import net.lanrarex.utilities.ArrayTools;

/**
 * Loads details for list entries near the visible range, in batches. Subclasses fetch in
 * internalLoadDetailsForIndices and must call postLoad when done, even on failure, so the next
 * batch can start; a batch that loaded also updates pending indices and listeners.
 */
public abstract class ListDetailsLoader {
    private static final String Label = "ListDetailsLoader";
    /**
     * Turns on the verbose per-index debug logs; off by default.
     */
    public static boolean talkToMe = false;

    /**
     * Runs each batch's internalLoadDetailsForIndices off the calling thread; a cached pool
     * creates threads as needed.
     */
    protected ExecutorService executor = Executors.newCachedThreadPool();
    private final Object _listLock = new Object();
    /**
     * Positions waiting to be loaded; being a set, a position queued twice is fetched once.
     */
    final HashSet<Integer> _indices = new HashSet<>();
    /**
     * True from the moment run hands a batch to the executor until postLoad; while it is set, run
     * returns at once.
     */
    boolean mIsRunning = false;
    private int _firstShowingIndex = 0;
    private int _lastShowingIndex = 0;
    /**
     * Keyed by name; registering a second listener under the same key replaces the first.
     */
    private final HashMap<String, IListDetailsLoaderListener> _detailsLoadedListeners = new HashMap<>();
    /**
     * postLoad posts through this so listeners run on the main thread, whatever thread the fetch
     * finished on.
     */
    final Handler _mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Stored by reference, so DetailsLoaded flags set on its nodes are seen by checkLoadIndex and
     * cleanLoaded.
     */
    private final ArrayList<LibraryNode> listToLoad;
    /**
     * Bound to the looper of the thread that builds the loader, so that thread must have one.
     */
    final Handler _handler = new Handler();
    /**
     * Starts a fresh thread for loadDetails, keeping the list scan off the handler's thread.
     */
    final Runnable _fetcherRunnable = () -> {
        Thread thread = new Thread(this::loadDetails);
        thread.start();
    };

    public ListDetailsLoader(ArrayList<LibraryNode> list) {
        this.listToLoad = list;
    }

    /**
     * Each call restarts the 50 ms wait, so with scroll events 20 ms apart only the last one
     * triggers a scan, 50 ms after scrolling stops.
     */
    public void onScroll(int first, int last) {
        this._firstShowingIndex = first;
        this._lastShowingIndex = last;

        resetHandler();
    }

    private void resetHandler() {
        _handler.removeCallbacks(_fetcherRunnable);
        _handler.postDelayed(_fetcherRunnable, 50);
    }

    /**
     * Calls a new listener at once so it can show details already loaded; the "service" key is
     * only called on later loads.
     */
    public void setDetailsLoadedListener(String key, IListDetailsLoaderListener listener) {
        this._detailsLoadedListeners.put(key, listener);

        if (listener != null && !key.equals("service"))
            listener.onDetailsLoaded();
    }

    public void removeListener(String key) {
        this._detailsLoadedListeners.remove(key);
    }

    protected void onDetailsLoaded() {
        for (IListDetailsLoaderListener l : this._detailsLoadedListeners.values()) {
            l.onDetailsLoaded();
        }
    }

    /**
     * Queues the position even outside the scanned range or past the 20 cap; if a batch is
     * running, it waits for postLoad's follow-up run.
     */
    public void loadDetailsFor(int index) {
        synchronized (this._listLock) {
            this._indices.add(index);
        }

        this.run();
    }

    /**
     * synchronized makes the mIsRunning check and set a single step for concurrent callers of run.
     */
    protected synchronized void run() {
        if (this.mIsRunning) return;
        if (talkToMe) Log.d(Label, "Running load ...");
        try {
            // Drops positions whose details arrived since they were queued, so they are not
            // fetched again.
            this.cleanLoaded();

            if (this._indices.size() < 1) return;
            Integer[] toLoad;
            synchronized (this._listLock) {
                toLoad = _indices.toArray(new Integer[0]);
            }
            if (toLoad.length < 1) return;

            // Ascending order: a queue of {12, 3, 7} goes out as [3, 7, 12].
            Arrays.sort(toLoad);

            // postLoad clears mIsRunning when the batch is done, so no second batch runs alongside.
            this.mIsRunning = true;
            executor.execute(() -> internalLoadDetailsForIndices(toLoad));
        } catch (Exception e) {
            Log.e(Label, "Failed to async: ", e);
            // If the hand-off fails, the flag is cleared so a later call can try again.
            this.mIsRunning = false;
        }
    }

    /**
     * A null loaded means the fetch failed. Its indices stay pending and are retried by the next
     * scan or loadDetailsFor call; retrying at once, or telling listeners (which ask again), would
     * fetch without end while the fetch keeps failing.
     */
    protected void postLoad(Integer[] loaded) {
        // Only a batch that loaded removes its positions from the queue.
        if (loaded != null) {
            synchronized (_listLock) {
                for (int i : loaded) {
                    _indices.remove(i);
                    if (talkToMe) Log.d(Label, "    > Loaded details for " + i);
                }
            }
        }
        Log.d(Label, "Load finished");
        // Cleared before notifying, so a run started by listeners or by the follow-up below can
        // begin the next batch.
        mIsRunning = false;
        if (loaded == null) return;
        _mainThreadHandler.post(this::onDetailsLoaded);
        cleanLoaded();
        // Positions queued during the fetch, or held back by the cap, start the next batch right
        // away.
        if (_indices.size() > 0) {
            run();
        }
    }

    public void loadDetails() {
        try {
            Log.d(Label, "Checking details around " + _firstShowingIndex + "-" + _lastShowingIndex);

            // First pass covers the visible rows plus LoadRadius rows after them. Each pass stops
            // at the list's end or at 20 pending, so once the cap is hit, later passes stop on
            // their first index.
            for (int i = _firstShowingIndex; i < _lastShowingIndex + Status.LoadRadius; i++)
                if (checkLoadIndex(i)) break;

            // Back up
            for (int i = Math.max(0, _firstShowingIndex - Status.LoadRadius); i < _lastShowingIndex; i++)
                if (checkLoadIndex(i)) break;

            // Forward
            for (int i = _lastShowingIndex + Status.LoadRadius; i < _lastShowingIndex + Status.PreloadRadius; i++)
                if (checkLoadIndex(i)) break;

            if (_indices.size() < 1) return;

            this.run();
        } catch (Exception e) {
            Log.e(Label, "Details check failed!", e);
            // Logged and reported rather than rethrown, because an uncaught exception on this bare
            // thread would end the app.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns true to end the current pass. Otherwise it queues the position when its node exists
     * and lacks details, then returns false.
     */
    private boolean checkLoadIndex(int i) {
        int loadSize = 20;
        if (i >= this.listToLoad.size()) return true;
        if (_indices.size() >= loadSize) {
            if (talkToMe) Log.d(Label, "Reached load size " + _indices.size());
            return true;
        }

        LibraryNode item = this.listToLoad.get(i);

        if (item != null && !item.DetailsLoaded) {
            synchronized (this._listLock) {
                this._indices.add(i);
            }
        }
        return false;
    }

    /**
     * Collects positions first and removes them afterwards, because removing from the HashSet
     * inside its own for-each would throw ConcurrentModificationException. Out-of-range positions
     * stay queued.
     */
    protected void cleanLoaded() {
        synchronized (this._listLock) {
            ArrayList<Integer> alreadyLoaded = new ArrayList<>();

            for (int index : _indices) {
                if (index < 0 || index > listToLoad.size() - 1) continue;
                LibraryNode item = listToLoad.get(index);
                if (item != null && item.DetailsLoaded) {
                    alreadyLoaded.add(index);
                }
            }

            if (alreadyLoaded.size() < 1) return;

            if (talkToMe)
                Log.d(Label, "Removing already loaded: " + ArrayTools.join(",", alreadyLoaded));

            for (int index : alreadyLoaded) {
                _indices.remove(index);
            }
        }
    }

    /**
     * Receives a sorted copy of the batch on an executor thread.
     */
    protected abstract void internalLoadDetailsForIndices(Integer[] indices);
}
