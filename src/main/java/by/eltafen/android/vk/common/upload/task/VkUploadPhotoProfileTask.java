/*
 * Borrows VkUploadTask's static call, post and withParams helpers to chain three VK requests and
 * then one users.get in doTask. doTask turns each failure into state instead of throwing, except a
 * lost connection. The success override then checks vkError before it hands the user JSON to the
 * callback.
 */
package by.eltafen.android.vk.common.upload.task;

import android.net.Uri;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.vk.common.VkErrorHandler;
import by.eltafen.android.vk.common.VkOAuthHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a photo the signed-in user's profile photo (photos.getProfileUploadServer, the upload,
 * photos.saveProfilePhoto) and hands the user's new JSON (users.get) to success, or null when
 * there is no photo. A VK error goes to VkErrorHandler instead.
 */
public class VkUploadPhotoProfileTask extends CommonAsynkTask<JSONObject> {

    /**
     * Content Uri of the image; when it is null, nothing is requested.
     */
    private final Uri photo;

    private final ISuccess<JSONObject> success;

    /**
     * Set in doTask and read in success. When it is set, the callback is skipped and
     * VkErrorHandler gets the error.
     */
    private VkErrorHandler.VkApiException vkError;

    public VkUploadPhotoProfileTask(Uri photo, ISuccess<JSONObject> success, ICommonTaskDelegate delegate) {
        super(delegate);
        this.photo = photo;
        this.success = success;
    }

    @Override
    protected JSONObject doTask() throws InternetConnectionException {
        if (photo == null) {
            return null;
        }
        try {
            // call throws VkApiException for a VK error answer, so reaching getJSONObject means VK
            // returned a response object.
            JSONObject server = VkUploadTask.call(VkUploadTask.METHOD + "photos.getProfileUploadServer").getJSONObject("response");
            // No progress callback is passed, so the profile upload reports no percent.
            JSONObject uploaded = VkUploadTask.post(ContextHolder.getInstance().getContext(), server.getString("upload_url"), "photo", photo, null);
            // The upload server's JSON fields go to saveProfilePhoto as query parameters. Its
            // answer is only checked for an error.
            VkUploadTask.call(VkUploadTask.withParams(VkUploadTask.METHOD + "photos.saveProfilePhoto", uploaded));
            // Reloads the user with the fields the app shows and takes the first element of the
            // response array.
            return VkUploadTask.call(VkUploadTask.METHOD + "users.get?fields=uid,first_name,last_name,photo,photo_big,photo_medium_rec,online&uids="
                    + VkOAuthHelper.getUid()).getJSONArray("response").getJSONObject(0);
        } catch (VkErrorHandler.VkApiException e) {
            vkError = e;
        } catch (SocketTimeoutException | FileNotFoundException e) {
            setOtherError(e);
        } catch (IOException e) {
            throw new InternetConnectionException(e);
        } catch (JSONException e) {
            setParseContentException(e);
        }
        // Reached after any caught VK, timeout, file or parse error; the recorded state tells
        // success what to do.
        return null;
    }

    @Override
    public void success(JSONObject user) {
        if (vkError != null) {
            VkErrorHandler.handleError(this, vkError);
        } else if (success != null) {
            success.success(user);
        }
    }
}
