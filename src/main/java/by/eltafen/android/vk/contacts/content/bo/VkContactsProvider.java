/*
 * A process-wide singleton that fetches the signed-in user's friends from the friends.get endpoint
 * and passes the parsed UserItem list to a success callback. getFriends gives the delegate a task
 * creator. The delegate runs the VkListTask it creates, which builds each UserItem with
 * UserItem.MODEL_CREATOR and, when asked, also writes the list into the model cache.
 */
package by.eltafen.android.vk.contacts.content.bo;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.vk.common.task.VkListTask;

import java.util.List;

/**
 * Loads the signed-in user's friends from VK (friends.get).
 */
public class VkContactsProvider {

    /**
     * The fields parameter names the columns requested for every friend, so each returned UserItem
     * carries only these.
     */
    public static final String FRIENDS_URL = "https://api.vkontakte.ru/method/friends.get?fields=uid,first_name,last_name,photo,photo_big,online,photo_medium_rec";

    private static final VkContactsProvider INSTANCE = new VkContactsProvider();

    public static VkContactsProvider getInstance() {
        return INSTANCE;
    }

    /** Runs through the delegate; with isCache the friends are also stored in the UserItem cache. */
    public void getFriends(final ICommonTaskDelegate delegate, final ISuccess<List<UserItem>> success, final boolean isCache) {
        delegate.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                return new VkListTask<UserItem>(FRIENDS_URL, delegate, success) {
                    @Override
                    public BaseModel.ICreator<UserItem> getModelCreator() {
                        return UserItem.MODEL_CREATOR;
                    }

                    @Override
                    public List<UserItem> convertResultList(List<UserItem> resultList) {
                        // Only a non-null list is cached, and the list is returned unchanged, so
                        // caching never alters what the success callback receives.
                        if (isCache && resultList != null) {
                            ModelCacheManager.get(ContextHolder.getInstance().getContext()).putModelList(resultList);
                        }
                        return resultList;
                    }
                };
            }
        });
    }
}
