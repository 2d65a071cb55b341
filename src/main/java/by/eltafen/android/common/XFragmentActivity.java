package by.eltafen.android.common;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;
import android.widget.Toast;

import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;

/**
 * An activity that runs tasks and shows their errors as a short message; subclasses show the
 * loading state.
 */
public abstract class XFragmentActivity extends FragmentActivity implements ICommonTaskDelegate {

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void executeTask(AbstractTaskCreator taskCreator) {
        taskCreator.start();
    }

    @Override
    public void onOtherError(AbstractTaskCreator taskCreator, Throwable otherError) {
        showError(this, "error_service_unavailable", otherError);
    }

    @Override
    public void onNoConnection(AbstractTaskCreator taskCreator) {
        showError(this, "error_internet_connnection", null);
    }

    @Override
    public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException parseContentException) {
        showError(this, "error_request_parse", parseContentException);
    }

    public void setText(int viewId, CharSequence text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    /**
     * Logs the error and shows the app's string of that name; nothing is shown without a context.
     */
    static void showError(Context context, String stringName, Throwable error) {
        Log.xe("task", stringName, error);
        if (context != null) {
            Toast.makeText(context, StringUtil.getStringResource(stringName), Toast.LENGTH_SHORT).show();
        }
    }

}
