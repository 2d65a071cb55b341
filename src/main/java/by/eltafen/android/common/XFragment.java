package by.eltafen.android.common;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;

/**
 * A fragment that runs tasks for its activity and shows their errors as a short message. It
 * shows no loading state of its own.
 */
public class XFragment extends Fragment implements ICommonTaskDelegate {

    @Override
    public void showLoadingDialog() {
    }

    @Override
    public void dismissLoadingDialog() {
    }

    /**
     * The host activity, or null once the fragment is detached.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public void executeTask(AbstractTaskCreator taskCreator) {
        taskCreator.start();
    }

    @Override
    public void onOtherError(AbstractTaskCreator taskCreator, Throwable otherError) {
        XFragmentActivity.showError(getContext(), "error_service_unavailable", otherError);
    }

    @Override
    public void onNoConnection(AbstractTaskCreator taskCreator) {
        XFragmentActivity.showError(getContext(), "error_internet_connnection", null);
    }

    @Override
    public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException parseContentException) {
        XFragmentActivity.showError(getContext(), "error_request_parse", parseContentException);
    }

}
