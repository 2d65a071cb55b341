/*
 * Prepares conversation summaries for display and merges newly fetched ones into an existing list.
 * convertDialog fills a Dialog's date string, preview body and icon from its own fields, and
 * setUsers attaches matching UserItem objects by id. addAll folds a batch into a shared list
 * through check, re-sorts the list and then runs a callback. check updates existing entries in
 * place and writes each dialog it handles to the model cache on a background thread.
 */
package by.eltafen.android.vktalk.utils;

import android.content.Context;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.contacts.content.bo.Attachment;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialogUtils {

    /**
     * Later branches overwrite the body set by earlier ones, so geo wins over forwarded messages,
     * which win over attachments; emoji conversion runs last on whatever body remains. A null
     * context leaves the dialog untouched, including its date string.
     */
    public static void convertDialog(Dialog dialog, Context ctx) {
        if (ctx == null) {
            return;
        }
        dialog.setDateString(HumanTimeUtil.humanFriendlyDateVkStyle(dialog.getLastDate()));
        Attachment attachment = dialog.getAttachment();
        if (attachment != null) {
            List<Attachment> attachments = dialog.getAttachments();
            if (attachments != null && attachments.size() > 1) {
                // For three attachments the body becomes the files string followed directly by
                // "3".
                dialog.setBody(ctx.getString(R.string.files) + attachments.size());
                dialog.setMessageIcon(R.drawable.ic_attach_document);
            } else {
                String title = attachment.getTitle();
                String type = attachment.getType();
                if (StringUtil.isEmpty(title)) {
                    dialog.setBody(StringUtil.getStringResource(type));
                } else {
                    dialog.setBody(StringUtil.getStringResource(type) + ": " + title);
                }
                // Types other than these four keep whatever icon the dialog already had.
                if ("photo".equals(type)) {
                    dialog.setMessageIcon(R.drawable.ic_attach_photo);
                } else if ("video".equals(type)) {
                    dialog.setMessageIcon(R.drawable.ic_attach_video);
                } else if ("doc".equals(type)) {
                    dialog.setMessageIcon(R.drawable.ic_attach_document);
                } else if ("audio".equals(type)) {
                    dialog.setMessageIcon(R.drawable.ic_attach_audio);
                }
            }
        }
        if (dialog.getFwdMessages() != null) {
            dialog.setBody(ctx.getString(R.string.messages_fwd));
        }
        if (dialog.getGeo() != null) {
            dialog.setBody(ctx.getString(R.string.location));
            dialog.setMessageIcon(R.drawable.ic_attach_location);
        }
        if (dialog.isEmoji()) {
            String body = dialog.getBody();
            dialog.setBody(EmojiUtils.convert(body));
        }
    }


    /**
     * Active chat members come from a comma-separated id list: "12,34" adds the users with uid 12
     * and 34, in that order. Ids with no match are skipped, and only the first matching user for
     * each id is taken. For the dialog's own uid the loop has no break, so the last match in users
     * wins.
     */
    public static void setUsers(Dialog dialog, List<UserItem> users) {
        String chatActive = dialog.getChatActive();
        if (chatActive != null) {
            String[] ids = chatActive.split(",");
            List<UserItem> listUsers = new ArrayList<UserItem>();
            for (String uid : ids) {
                for (UserItem userItem : users) {
                    if (uid.equals(userItem.getUid().toString())) {
                        listUsers.add(userItem);
                        break;
                    }
                }
            }
            dialog.setChatActiveUsers(listUsers);
        }
        Long uid = dialog.getUid();
        if (uid!=null) {
            for (UserItem userItem : users) {
                if (uid.equals(userItem.getUid())) {
                    dialog.setUser(userItem);
                }
            }
        }
    }

    /**
     * Synchronized on the class, so two addAll calls cannot interleave their changes to a list. A
     * null source returns without calling success; a null or empty batch calls success without
     * sorting.
     */
    public synchronized static void addAll(List<Dialog> source, List<Dialog> news, Runnable success) {
        if (source == null) {
            return;
        }
        if (news == null || news.isEmpty()) {
            if (success != null) {
                success.run();
            }
            return;
        }
        for (final Dialog newDialog : news) {
            check(source, newDialog);
        }
        Collections.sort(source);
        if (success != null) {
            success.run();
        }
    }

    /**
     * Adds the dialog to source if it is missing there, otherwise updates the existing one.
     * The dialog is also put into the cache.
     */
    private static void check(List<Dialog> source, final Dialog newDialog) {
        // Membership and position depend on Dialog.equals. An equal dialog keeps its existing
        // object and only takes the new JSON, so references held elsewhere see the update.
        if (!source.contains(newDialog)) {
            source.add(newDialog);
        } else {
            int indexOf = source.indexOf(newDialog);
            Dialog existingDialog = source.get(indexOf);
            existingDialog.setJO(newDialog.getJSONObject());
        }
        // One thread per dialog, and addAll does not wait for them, so success may run before the
        // cache holds the batch.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ModelCacheManager.get(ContextHolder.getInstance().getContext()).putModel(newDialog);
            }
        });
        t.start();
    }

}
