/*
 * start runs doInBackground on the thread pool. It walks the cached rows and sends each pending
 * one through upload, which chains call, post, withParams and attachmentId and records each step
 * through update. update is the only writer of rows and the only sender of broadcasts, and it
 * refuses rows removed meanwhile. A row goes from NOT_STARTED or IN_PROGRESS to UPLOADED or ERROR,
 * and ERROR rows stay so across runs. The static helpers are also used by
 * VkUploadPhotoProfileTask.
 */
package by.eltafen.android.vk.common.upload.task;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.VkErrorHandler;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity.StateUpload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the stored VkUploadEntity rows (oldest first) that are neither uploaded nor failed: asks
 * the row's upload server (photos.getMessagesUploadServer for a message photo), POSTs the file
 * there as multipart/form-data, saves it (video.save has saved a video by then) and keeps the
 * attachment id on the row. Each change of a row's state, progress or error is stored and
 * broadcast as UPDATE. onPostExecute gets true when no stored row is left failed.
 */
public class VkUploadTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Sent with no extras, so receivers have to re-read the cache to see what changed.
     */
    public static final String UPDATE = "VkUploadTask.UPDATE";

    /**
     * Uses the api.vkontakte.ru host, which VkOAuthHelper.addToken recognises, so every call built
     * on it gets the token.
     */
    static final String METHOD = "https://api.vkontakte.ru/method/";

    private final Context context;

    public VkUploadTask(Context context) {
        // The application context keeps this task from holding an Activity for as long as uploads
        // run.
        this.context = context.getApplicationContext();
    }

    /** Runs the task on the thread pool. */
    public void start() {
        // The thread pool keeps a long upload from waiting behind, or blocking, tasks on the
        // serial executor.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Boolean doInBackground(Void... params) {
        List<VkUploadEntity> rows = (List<VkUploadEntity>) ModelCacheManager.get(context).getModelList(VkUploadEntity.MODEL_CREATOR, "DATE ASC", null, null);
        boolean allOk = true;
        if (rows != null) {
            for (VkUploadEntity row : rows) {
                StateUpload state = row.getStateUpload();
                // An IN_PROGRESS row, such as one left by an interrupted run, is started over.
                // ERROR rows are skipped.
                if (state != StateUpload.UPLOADED && state != StateUpload.ERROR) {
                    try {
                        upload(row);
                    } catch (Exception e) {
                        Log.xe("VkUploadTask", "upload failed", e);
                        row.setStateUpload(StateUpload.ERROR);
                        // An exception without a message still leaves readable text, its class
                        // name.
                        row.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
                        update(row);
                    }
                }
                // Also counts ERROR rows skipped from earlier runs, so the result is false while
                // any stored row has failed.
                allOk &= row.getStateUpload() != StateUpload.ERROR;
            }
        }
        return allOk;
    }

    /** Called on the UI thread when the run is over. */
    @Override
    protected void onPostExecute(Boolean allOk) {
    }

    private void upload(final VkUploadEntity row) throws Exception {
        row.setStateUpload(StateUpload.IN_PROGRESS);
        row.setProgress(0);
        row.setErrorMessage(null);
        // If the row was deleted before it started, no request is made.
        if (!update(row)) {
            return;
        }
        String type = row.getSaveType() == null ? "photo" : row.getSaveType();
        String serverUrl = row.getUrlGetUploadServer() != null ? row.getUrlGetUploadServer() : METHOD + "photos.getMessagesUploadServer";
        JSONObject server = call(serverUrl).getJSONObject("response");
        // The multipart field name: "photo" for a photo, "video_file" for a video, "file"
        // otherwise (audio, doc).
        String field = "photo".equals(type) ? "photo" : "video".equals(type) ? "video_file" : "file";
        JSONObject uploaded = post(context, server.getString("upload_url"), field, row.getUri(), new ISuccess<Integer>() {
            @Override
            public void success(Integer percent) {
                // Stores and broadcasts only when the tens digit changes. Going from 5 to 9 stays
                // quiet; going from 9 to 12 updates. That caps it at about eleven updates per
                // file.
                if (percent / 10 != row.getProgress() / 10) {
                    row.setProgress(percent);
                    update(row);
                }
            }
        });
        // For a video, the server answer, which came from video.save, already holds the ids, so no
        // save call follows.
        JSONObject saved = server;
        if (!"video".equals(type)) {
            String saveUrl = row.getUrlSave() != null ? row.getUrlSave() : METHOD + "photos.saveMessagesPhoto";
            // Photo save methods answer with an array and others with an object. Any other type
            // fails the cast, and the row becomes ERROR.
            Object response = call(withParams(saveUrl, uploaded)).get("response");
            saved = response instanceof JSONArray ? ((JSONArray) response).getJSONObject(0) : (JSONObject) response;
        }
        row.setAttachmentId(attachmentId(type, saved));
        row.setStateUpload(StateUpload.UPLOADED);
        row.setProgress(100);
        update(row);
    }

    /** Stores the row and broadcasts UPDATE; false (nothing stored) for a row deleted meanwhile. */
    private boolean update(VkUploadEntity row) {
        ModelCacheManager cache = ModelCacheManager.get(context);
        // Checks by id before putModel, so a row the user removed during the upload is not written
        // back.
        if (cache.getModelById(VkUploadEntity.MODEL_CREATOR, row.getID()) == null) {
            return false;
        }
        cache.putModel(row);
        context.sendBroadcast(new Intent(UPDATE));
        return true;
    }

    /** type + owner_id + "_" + id, e.g. photo2_5 (the id is pid, aid, did or vid). */
    static String attachmentId(String type, JSONObject saved) {
        String id = saved.optString("id");
        // optString gives "" for a missing id, which matches no type. An id such as "photo2_5" is
        // returned unchanged.
        if (id.startsWith(type)) {
            return id;
        }
        // photo looks for "pid", audio "aid", doc "did", video "vid", with "id" as the fallback.
        // type "doc", owner_id 2, did 5 gives "doc2_5"; a missing number becomes 0.
        String key = type.charAt(0) + "id";
        return type + saved.optLong("owner_id") + "_" + saved.optLong(saved.has(key) ? key : "id");
    }

    /** The URL with each value of params added as a query parameter. */
    static String withParams(String url, JSONObject params) {
        StringBuilder result = new StringBuilder(url);
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Only the values are encoded, and the first parameter gets "?" unless the URL already
            // has a query.
            result.append(result.indexOf("?") < 0 ? '?' : '&').append(key).append('=').append(StringUtil.encode(params.optString(key)));
        }
        return result.toString();
    }

    /** GETs a VK method URL with the saved access_token; a VK error answer is thrown. */
    static JSONObject call(String url) throws IOException, JSONException, VkErrorHandler.VkApiException {
        // The HTTP status is not checked; whatever body comes back is parsed and checked for a VK
        // error.
        return checked(HttpClient.getInstance().execute(new HttpGet(VkOAuthHelper.addToken(url))).body);
    }

    private static JSONObject checked(String body) throws JSONException, VkErrorHandler.VkApiException {
        JSONObject answer = new JSONObject(body);
        if (VkErrorHandler.isError(answer)) {
            throw new VkErrorHandler.VkApiException(answer);
        }
        return answer;
    }

    /** POSTs the file as the multipart/form-data field; progress (may be null) gets the percent sent. */
    static JSONObject post(Context context, String url, String field, Uri file, final ISuccess<Integer> progress)
            throws IOException, JSONException, VkErrorHandler.VkApiException {
        ContentResolver resolver = context.getContentResolver();
        String type = resolver.getType(file);
        String boundary = "----VkUpload" + System.currentTimeMillis();
        // The whole request is built in memory first, so its length is known and sent bytes can be
        // turned into a percent.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
                + file.getLastPathSegment() + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                + "\r\n\r\n").getBytes("UTF-8"));
        // A missing file throws FileNotFoundException here, before any network request.
        InputStream in = resolver.openInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        final byte[] bytes = body.toByteArray();
        ByteArrayEntity entity = new ByteArrayEntity(bytes) {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                // Writes in 8 KB chunks and reports after each one. A 20000-byte body reports 40,
                // 81 and 100. The long product avoids int overflow for bodies above about 21 MB.
                for (int sent = 0; sent < bytes.length; ) {
                    int count = Math.min(8192, bytes.length - sent);
                    out.write(bytes, sent, count);
                    sent += count;
                    if (progress != null) {
                        progress.success((int) (sent * 100L / bytes.length));
                    }
                }
                out.flush();
            }
        };
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        // The upload server's answer goes through the same VK error check and is returned for the
        // save step.
        return checked(HttpClient.getInstance().execute(post).body);
    }
}
