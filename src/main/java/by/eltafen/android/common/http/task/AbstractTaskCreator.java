package by.eltafen.android.common.http.task;

import android.content.Context;
import android.os.AsyncTask;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.CoreApplication;

/**
 * Makes a fresh task for each run, so a failed task is retried by calling start() again.
 */
public abstract class AbstractTaskCreator {

    public abstract CommonAsynkTask create();

    /**
     * The task's name for error handlers; null when it has none.
     */
    public String getName() {
        return null;
    }

    /**
     * Runs a new task, on the thread pool when the application asks for it (a long request then
     * does not hold the others back).
     */
    public void start() {
        CommonAsynkTask task = create();
        if (task == null) {
            return;
        }
        task.setTaskCreator(this);
        Context context = ContextHolder.getInstance().getContext();
        if (context instanceof CoreApplication && ((CoreApplication) context).usePullTaskExecutor()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

}
