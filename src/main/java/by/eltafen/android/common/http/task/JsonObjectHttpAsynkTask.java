package by.eltafen.android.common.http.task;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.exception.ParseContentException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GETs its URL and parses the body as a JSON object.
 */
public class JsonObjectHttpAsynkTask extends CommonAsynkTask<JSONObject> {

    private final boolean showLoading;

    private final boolean dismissLoading;

    public JsonObjectHttpAsynkTask(String url, boolean showLoading, boolean dismissLoading, ICommonTaskDelegate delegate) {
        super(url, delegate);
        this.showLoading = showLoading;
        this.dismissLoading = dismissLoading;
    }

    @Override
    protected boolean isShowLoading() {
        return showLoading;
    }

    @Override
    protected boolean isDismissLoading() {
        return dismissLoading;
    }

    @Override
    protected JSONObject doTask() throws InternetConnectionException {
        return load(HttpClient.getInstance());
    }

    /**
     * Status 200 gives the parsed body. Any other status is recorded as a ParseContentException
     * caused by InvalidStatusException(status, body), bad JSON as a ParseContentException and a
     * timeout as an other error; null is then returned.
     */
    public JSONObject load(HttpClient httpClient) throws InternetConnectionException {
        try {
            HttpClient.Response response = httpClient.execute(new HttpGet(getUrl()));
            if (response.status != 200) {
                setParseContentException(new ParseContentException(new InvalidStatusException(response.status, response.body)));
                return null;
            }
            return new JSONObject(response.body);
        } catch (JSONException e) {
            setParseContentException(e);
        } catch (SocketTimeoutException e) {
            setOtherError(e);
        } catch (IOException e) {
            throw new InternetConnectionException(e);
        }
        return null;
    }

}
