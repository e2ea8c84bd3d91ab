package com.welviro.sdk.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.welviro.sdk.task.EmptyCallbacks;
import com.welviro.sdk.task.RetainedFragment;
import com.welviro.sdk.util.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager class for fragments to listen for completed load operations.  Since load operations
 * can be long-running, having the manager retained for a fragment will notify a listener when
 * one or all of the loads finish without needing to re-trigger any asynchronous actions, like
 * network requests.
 * 
 * <br/><br/>
 * The loaders should be registered when initially performing the load action(s), and the caller should
 * hold on to the {@link FragmentLoaderManager} that was returned.  During the lifecycle of the fragment, it can
 * check for completed loads.
 */
public class FragmentLoaderManager extends EmptyCallbacks {

    /**
     * Also used as the tag for finding the retained fragment in BackStackWatcher.
     */
    private final String key;
    /**
     * Entries stay here from addLoader until their result reaches the listener. Only main-looper
     * runnables and onFragmentDestroy touch it.
     */
    private final List<PendingLoader> pending;
    private RetainedFragment host;
    private Handler handler;
    private LoaderListener listener;
    private BackStackWatcher backStackWatcher;
    private Context context;
    private boolean paused;

    /**
     * Gets a {@link FragmentLoaderManager}
     * 
     * @param key The key that this manager is bound to
     * @param activity The owner activity
     * @return An instance of {@link FragmentLoaderManager}
     */
    public static FragmentLoaderManager getForActivity(String key, FragmentActivity activity) {
        // The application context is kept so the stored manager holds no reference to the
        // activity.
        return obtain(key, activity.getApplicationContext(), activity.getSupportFragmentManager(),
                false);
    }

    /**
     * Gets a {@link FragmentLoaderManager}
     * 
     * @param key The key that this manager is bound to
     * @param fragment The owner fragment
     * @return An instance of {@link FragmentLoaderManager}
     */
    public static FragmentLoaderManager getForFragment(String key, Fragment fragment) {
        // Throws NullPointerException if the fragment has no activity.
        return obtain(key, fragment.getActivity().getApplicationContext(),
                fragment.getFragmentManager(), true);
    }

    /**
     * Returns the manager stored on the fragment for this key, creating and storing one the first
     * time. The cast fails if that fragment holds data of another type.
     */
    private static FragmentLoaderManager obtain(String key, Context context, FragmentManager manager,
            boolean watchBackStack) {
        FragmentLoaderManager accessor;
        RetainedFragment fragment = RetainedFragment.getOrCreate(key, manager);

        if ((accessor = (FragmentLoaderManager) fragment.getData()) == null) {
            accessor = new FragmentLoaderManager(fragment, key, context, watchBackStack);
            fragment.setData(accessor);
        }

        return accessor;
    }

    private FragmentLoaderManager(RetainedFragment host, String key, Context context,
            boolean watchBackStack) {
        this.host = host;
        this.key = key;
        this.context = context;
        pending = new ArrayList<PendingLoader>();
        // Every public method posts here, so state changes and listener calls happen on the main
        // thread in posting order, whatever thread calls them.
        handler = new Handler(Looper.getMainLooper());
        paused = false;
        if (watchBackStack) {
            backStackWatcher = new BackStackWatcher();
        }
    }

    /**
     * Sets the owner listener
     * 
     * @param listener The listener to be notified when a loader's result is available
     */
    public void setListener(LoaderListener listener) {
        // Takes effect asynchronously. Setting a listener also flushes results that completed
        // while none was set.
        post(new SetListenerRunnable(listener));
    }

    /**
     * Clears the loader listener
     */
    public void clearListener() {
        post(new SetListenerRunnable(null));
    }

    /**
     * Adds a loader for an ID
     * 
     * @param loader The load being performed asynchronously
     * @param id The ID of the loader that can be used to lookup the result later
     */
    public void addLoader(Loader loader, int id) {
        // A null loader is ignored.
        if (loader == null) {
            return;
        }

        post(new AddLoaderRunnable(new PendingLoader(loader, id)));
    }

    /**
     * Pauses the manager from delivering results
     */
    public void pause() {
        // Completed results are held, not lost, until resume.
        post(new SetPausedRunnable(false));
    }

    /**
     * Resumes the manager from delivering results
     */
    public void resume() {
        post(new SetPausedRunnable(true));
    }

    /**
     * Gets the loader that is registered with the provided ID
     * 
     * @param id The ID of the loader
     * @param callback callback to be executed, containing the loader or possibly {@code null} if
     *            none is registered with the provided ID
     */
    public void deliverLoader(int id, Callback<Loader, Throwable> callback) {
        // Only entries not yet delivered can be found. Once a result reaches the listener its
        // entry is removed and the callback gets null. The callback must be non-null.
        post(new DeliverRunnable(id, callback));
    }

    /**
     * Hands each completed entry to the listener once, then removes it; incomplete entries stay.
     * Does nothing while paused or without a listener, so results queue up.
     */
    private void dispatchPending() {
        if (listener == null || paused) {
            return;
        }

        // Iterates a snapshot and removes delivered entries afterwards instead of removing while
        // looping.
        List<PendingLoader> postPending = new ArrayList<PendingLoader>(pending);
        List<PendingLoader> delivered = new ArrayList<PendingLoader>();

        for (PendingLoader loader : postPending) {
            if (loader.started) {
                listener.onLoaded(loader.loaderId, loader.result);
                delivered.add(loader);
            }
        }

        if (delivered.size() > 0) {
            pending.removeAll(delivered);
        }
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    // OVERRIDDEN METHODS - CALLBACKS

    @Override
    public void onFragmentAttach(RetainedFragment fragment, Context context) {
        super.onFragmentAttach(fragment, context);
        // Host is refreshed on every attach so BackStackWatcher uses the current FragmentManager.
        host = fragment;
        // Registered on each attach and removed on detach, so the watcher follows the current
        // FragmentManager.
        if (backStackWatcher != null) {
            fragment.getFragmentManager().addOnBackStackChangedListener(backStackWatcher);
        }
    }

    @Override
    public void onFragmentDestroy(RetainedFragment fragment) {
        super.onFragmentDestroy(fragment);
        // Results not yet delivered are discarded along with the pending list.
        listener = null;
        pending.clear();
    }

    @Override
    public void onFragmentDetach(RetainedFragment fragment) {
        super.onFragmentDetach(fragment);
        if (backStackWatcher != null) {
            fragment.getFragmentManager().removeOnBackStackChangedListener(backStackWatcher);
        }
    }

    // INNER CLASSES

    /**
     * Listener to be notified when pending loads are complete and can be displayed
     */
    public interface LoaderListener {

        /**
         * Called when a loader has completed
         * 
         * @param id The ID of the loader when it was registered
         * @param result The result of the completed loader
         */
        void onLoaded(int id, LoadResult result);
    }

    /**
     * Implemented by fragments whose fragment activation is stored by a key, which is used to
     * remove the manager's retained fragment when going back
     */
    public interface KeyProvider {

        /**
         * Compared with the manager key. While any fragment in the manager returns it, the
         * retained fragment is kept.
         */
        String getKey();
    }

    /**
     * Listener handed to the loader. The result is stored on whatever thread completes it, and
     * activation is posted to the main looper.
     */
    private class PendingLoader implements Loader.LoadListener {

        public Loader loader;
        public int loaderId;
        public boolean started;
        LoadResult result;

        public PendingLoader(Loader loader, int loaderId) {
            this.loader = loader;
            this.loaderId = loaderId;
        }

        @Override
        public void onComplete(Loader loader, LoadResult result) {
            // Stored before posting so the entry carries its result when ActivateRunnable marks it
            // started.
            this.result = result;
            post(new ActivateRunnable(this));
        }
    }

    private class SetListenerRunnable implements Runnable {

        private LoaderListener listener;

        public SetListenerRunnable(LoaderListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // Setting null only stops delivery; pending results stay queued.
            FragmentLoaderManager.this.listener = listener;

            if (FragmentLoaderManager.this.listener != null) {
                dispatchPending();
            }
        }
    }

    private class AddLoaderRunnable implements Runnable {

        private PendingLoader entry;

        public AddLoaderRunnable(PendingLoader entry) {
            this.entry = entry;
        }

        @Override
        public void run() {
            pending.add(entry);
            // Added before the load starts so deliverLoader can find the entry while it runs.
            entry.loader.load(context, entry);
        }
    }

    private class ActivateRunnable implements Runnable {

        private final PendingLoader entry;

        public ActivateRunnable(PendingLoader entry) {
            this.entry = entry;
        }

        @Override
        public void run() {
            entry.started = true;
            dispatchPending();
        }
    }

    private class SetPausedRunnable implements Runnable {

        private boolean resumed;

        public SetPausedRunnable(boolean resumed) {
            this.resumed = resumed;
        }

        @Override
        public void run() {
            // resumed true clears paused and flushes; false only sets paused.
            FragmentLoaderManager.this.paused = !resumed;
            if (resumed) {
                dispatchPending();
            }
        }

    }

    private class DeliverRunnable implements Runnable {

        private int loaderId;
        private Callback<Loader, Throwable> callback;

        public DeliverRunnable(int loaderId, Callback<Loader, Throwable> callback) {
            this.loaderId = loaderId;
            this.callback = callback;
        }

        @Override
        public void run() {
            Loader returnValue = null;

            for (PendingLoader pendingLoader : pending) {
                if (pendingLoader.loaderId == loaderId) {
                    returnValue = pendingLoader.loader;
                    break;
                }
            }

            callback.accept(returnValue, null);
        }

    }

    private class BackStackWatcher implements FragmentManager.OnBackStackChangedListener {

        @Override
        public void onBackStackChanged() {
            // Without a host there is no FragmentManager to inspect.
            if (FragmentLoaderManager.this.host == null) {
                return;
            }

            FragmentManager fm = FragmentLoaderManager.this.host.getFragmentManager();
            boolean foundKey = false;

            // Null entries in getFragments() fail the instanceof check and are skipped.
            for (Fragment fragment : fm.getFragments()) {
                if (!(fragment instanceof KeyProvider)) {
                    continue;
                }
                String key = ((KeyProvider) fragment).getKey();
                if (FragmentLoaderManager.this.key.equals(key)) {
                    foundKey = true;
                    break;
                }
            }

            if (!foundKey) {
                // no fragment with this key is left, so drop the retained fragment
                fm = FragmentLoaderManager.this.host.getFragmentManager();
                // The watcher unregisters itself before the retained fragment is removed.
                if (backStackWatcher != null)
                    fm.removeOnBackStackChangedListener(backStackWatcher);
                Fragment fragment = fm.findFragmentByTag(FragmentLoaderManager.this.key);
                // commitAllowingStateLoss lets the removal go through even after state has been
                // saved.
                if (fragment != null)
                    fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }
}
