package by.eltafen.android.vk.common.task;

import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.task.JsonObjectHttpAsynkTask;
import by.eltafen.android.vk.common.VkErrorHandler;
import by.eltafen.android.vk.common.VkOAuthHelper;

import org.json.JSONObject;

/**
 * GETs a VK URL (a method URL gets the saved access_token) and hands the whole JSON answer to
 * success on the UI thread; a VK error answer goes to VkErrorHandler instead.
 */
public class VkJsonTask extends JsonObjectHttpAsynkTask {

    private final ISuccess<JSONObject> success;

    public VkJsonTask(String url, ISuccess<JSONObject> success, boolean showLoading, ICommonTaskDelegate delegate, boolean dismissLoading) {
        super(VkOAuthHelper.addToken(url), showLoading, dismissLoading, delegate);
        this.success = success;
    }

    @Override
    public void success(JSONObject result) {
        if (VkErrorHandler.isError(result)) {
            VkErrorHandler.handleError(this, new VkErrorHandler.VkApiException(result));
        } else if (success != null) {
            success.success(result);
        }
    }
}
