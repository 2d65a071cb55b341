package by.eltafen.android.common.http;

import android.content.Context;

import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;

/**
 * The owner of tasks: it runs them, shows their loading state and receives their errors.
 */
public interface ICommonTaskDelegate {

    void showLoadingDialog();

    void dismissLoadingDialog();

    void onOtherError(AbstractTaskCreator taskCreator, Throwable otherError);

    void onNoConnection(AbstractTaskCreator taskCreator);

    void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException parseContentException);

    void runOnUiThread(Runnable runnable);

    void executeTask(AbstractTaskCreator taskCreator);

    Context getContext();

}
