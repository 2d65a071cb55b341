package by.eltafen.android.vk.common.task;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.vk.common.VkErrorHandler;
import by.eltafen.android.vk.common.VkOAuthHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GETs a VK method URL (with the saved access_token) whose "response" is an array, makes a model
 * of each object in it (a leading count is skipped), passes the list through convertResultList on
 * the worker thread and hands the result to success on the UI thread. A VK error answer goes to
 * VkErrorHandler instead.
 */
public abstract class VkListTask<T> extends CommonAsynkTask<List<T>> {

    private final ISuccess<List<T>> success;

    private VkErrorHandler.VkApiException vkError;

    public VkListTask(String url, ICommonTaskDelegate delegate, ISuccess<List<T>> success) {
        super(VkOAuthHelper.addToken(url), delegate);
        this.success = success;
    }

    public abstract BaseModel.ICreator<T> getModelCreator();

    /** Runs on the worker thread; its result is what success gets. resultList may be null. */
    public List<T> convertResultList(List<T> resultList) {
        return resultList;
    }

    @Override
    protected List<T> doTask() throws InternetConnectionException {
        JSONObject answer = null;
        try {
            HttpClient.Response response = HttpClient.getInstance().execute(new HttpGet(getUrl()));
            if (response.status != 200) {
                setParseContentException(new ParseContentException(new InvalidStatusException(response.status, response.body)));
                return null;
            }
            answer = new JSONObject(response.body);
        } catch (SocketTimeoutException e) {
            setOtherError(e);
        } catch (IOException e) {
            throw new InternetConnectionException(e);
        } catch (JSONException e) {
            setParseContentException(e);
        }
        if (answer == null) {
            return null;
        }
        if (VkErrorHandler.isError(answer)) {
            vkError = new VkErrorHandler.VkApiException(answer);
            return null;
        }
        List<T> list = null;
        JSONArray array = answer.optJSONArray("response");
        if (array != null) {
            list = new ArrayList<T>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    list.add(getModelCreator().create(object));
                }
            }
        }
        return convertResultList(list);
    }

    @Override
    public void success(List<T> result) {
        if (vkError != null) {
            VkErrorHandler.handleError(this, vkError);
        } else if (success != null) {
            success.success(result);
        }
    }
}
