package by.eltafen.android.common.http.task.support;

import android.os.AsyncTask;

/**
 * Starts an AsyncTask with the given parameters; implementations pick the executor.
 */
public interface IExecute<T> {

    void execute(AsyncTask task, T... params);

}
