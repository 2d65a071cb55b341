package by.eltafen.android.vk.support;

import android.os.AsyncTask;

import by.eltafen.android.common.http.task.support.IExecute;

/**
 * Runs an AsyncTask with Void parameters on the thread pool (API 11+); the app loads it by name.
 */
public class TaskVoidExecute implements IExecute<Void> {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(AsyncTask task, Void... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) params);
    }
}
