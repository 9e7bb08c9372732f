package sdk.core.infra.db;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A database operation run later: execute() queues the query on the one database thread, so
 * commands run in the order they are executed and never on the main thread. The result listener,
 * if set, gets the result on that thread.
 */
public class DataCommand<T> {
    private static final ExecutorService DATABASE_THREAD =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "DataCommand"));

    public interface Query<T> {
        T query();
    }

    public interface ResultListener<T> {
        void onResult(T result);
    }

    private final Query<T> query;
    private volatile ResultListener<T> resultListener;

    public DataCommand(Query<T> query) {
        this.query = query;
    }

    public DataCommand<T> setResultCallback(ResultListener<T> listener) {
        resultListener = listener;
        return this;
    }

    public DataCommand<T> onResult(ResultListener<T> listener) {
        return setResultCallback(listener);
    }

    public DataCommand<T> setResultListener(ResultListener<T> listener) {
        return setResultCallback(listener);
    }

    /**
     * The listener gets the result on the main thread.
     */
    public DataCommand<T> setPostResultListener(ResultListener<T> listener) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        return setResultCallback(result -> mainThread.post(() -> listener.onResult(result)));
    }

    public void execute() {
        DATABASE_THREAD.execute(() -> {
            T result = query.query();
            ResultListener<T> listener = resultListener;
            if (listener != null) {
                listener.onResult(result);
            }
        });
    }
}
