/*
 * Runs in three steps: onPreExecute may show the loading dialog, doInBackground runs doTask and
 * stores any failure in the error fields, and onPostExecute reads those fields on the UI thread
 * and calls exactly one outcome. The error fields are written on the worker thread and read only
 * after it finishes, so no locking is involved. AbstractTaskCreator.start sets the task creator
 * before executing, so handlers can retry by starting it again.
 */
package by.eltafen.android.common.http.task;

import android.os.AsyncTask;

import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.ParseContentException;

/**
 * A task whose work (doTask) runs off the UI thread. On the UI thread its outcome goes to the
 * delegate: onNoConnection, onParseContentException or onOtherError, or else to success.
 */
public abstract class CommonAsynkTask<Result> extends AsyncTask<Object, Integer, Result> {

    private final String url;

    private final ICommonTaskDelegate delegate;

    /**
     * Null when the task was executed directly rather than through AbstractTaskCreator.start;
     * handlers then get null.
     */
    private AbstractTaskCreator taskCreator;

    private InternetConnectionException connectionException;

    private ParseContentException parseContentException;

    private Throwable otherError;

    public CommonAsynkTask(ICommonTaskDelegate delegate) {
        this(null, delegate);
    }

    public CommonAsynkTask(String url, ICommonTaskDelegate delegate) {
        this.url = url;
        this.delegate = delegate;
    }

    public String getUrl() {
        return url;
    }

    public ICommonTaskDelegate getDelegate() {
        return delegate;
    }

    public AbstractTaskCreator getTaskCreator() {
        return taskCreator;
    }

    public void setTaskCreator(AbstractTaskCreator taskCreator) {
        this.taskCreator = taskCreator;
    }

    public void setParseContentException(Exception e) {
        // Keeps a ParseContentException as it is and wraps anything else; a later call replaces
        // the earlier one.
        parseContentException = e instanceof ParseContentException ? (ParseContentException) e : new ParseContentException(e);
    }

    public void setOtherError(Throwable t) {
        otherError = t;
    }

    /**
     * The task's work, on a worker thread. Errors are thrown or recorded with
     * setParseContentException / setOtherError.
     */
    protected abstract Result doTask() throws InternetConnectionException;

    protected boolean isShowLoading() {
        return false;
    }

    protected boolean isDismissLoading() {
        return false;
    }

    /**
     * Gets the result on the UI thread when no error was met.
     */
    public void success(Result result) {
    }

    @Override
    protected void onPreExecute() {
        if (isShowLoading()) {
            // The delegate is not null-checked, so a task that shows or dismisses loading needs
            // one.
            delegate.showLoadingDialog();
        }
    }

    @Override
    protected Result doInBackground(Object... params) {
        try {
            return doTask();
        } catch (InternetConnectionException e) {
            connectionException = e;
        } catch (Throwable t) {
            setOtherError(t);
        }
        // Null on failure; the stored error decides the outcome, while a null returned by doTask
        // itself still reaches success.
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (isDismissLoading()) {
            // Dismissal comes before the outcome, so it happens on errors too.
            delegate.dismissLoadingDialog();
        }
        // A connection failure outranks a recorded parse error, which outranks any other error.
        if (connectionException != null) {
            delegate.onNoConnection(taskCreator);
        } else if (parseContentException != null) {
            delegate.onParseContentException(taskCreator, parseContentException);
        } else if (otherError != null) {
            delegate.onOtherError(taskCreator, otherError);
        } else {
            success(result);
        }
    }

}
