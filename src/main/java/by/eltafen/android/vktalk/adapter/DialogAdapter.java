/*
 * Binds conversation summaries into dialog_item_layout rows: avatar or multi-chat images, title,
 * message preview with date, unread styling and a message icon. It also works as the
 * Html.ImageGetter for emoji previews, loading each emoji image through the shared ImageLoader.
 * Rows are split into 15 view types by position so recycling only swaps views between rows with
 * the same remainder.
 */
package by.eltafen.android.vktalk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.R;

import com.google.android.imageloader.ImageLoader;

import java.util.List;

public class DialogAdapter extends AbstractAdapterWithViewHolder<Dialog> implements Html.ImageGetter {

    /**
     * Preview padding in pixels for one-line previews, computed once from 4dp.
     */
    private int dpPadding;

    public DialogAdapter(Context c, List<Dialog> pList) {
        super(c, R.layout.dialog_item_layout, pList);
        dpPadding = UiUtil.getDp(getContext(), 4);
    }

    @Override
    public int getItemViewType(int position) {
        // Position modulo the type count, for example position 17 gets type 2 and shares recycled
        // views only with positions 2, 32 and so on.
        return position % getViewTypeCount();
    }

    @Override
    public int getViewTypeCount() {
        return 15;
    }

    @Override
    public void init(ViewHolder convertView, Dialog item) {
        UserItem user = item.getUser();
        // A dialog without a user returns at once, leaving whatever a recycled row last showed.
        if (user == null) {
            return;
        }
        TextView label = (TextView) convertView.findViewById(R.id.label);
        // A non-null chat-active value marks a multi-user chat.
        boolean isMultiChat = item.getChatActive() != null;
        boolean isOut = item.isOut();
        Integer readState = item.getReadState();
        if (isMultiChat) {
            ImageView multiImageView = (ImageView) convertView.findViewById(R.id.icon);
            // Multi-chat rows show the chat's combined thumbnail in the main icon and the last
            // sender's photo in the second icon.
            ImageLoader.BindResult bind = ImageLoader.get(getContext()).bind(this, multiImageView, item.getMultiThumbnailURI());
            if (bind != ImageLoader.BindResult.OK) {
                multiImageView.setImageResource(R.drawable.ph);
            }
            ImageView iconImageView = (ImageView) convertView.findViewById(R.id.icon2);
            bind = ImageLoader.get(getContext()).bind(this, iconImageView, user.getPhoto());
            if (bind != ImageLoader.BindResult.OK) {
                iconImageView.setImageResource(R.drawable.ph);
            }
            iconImageView.setVisibility(View.VISIBLE);
            label.setText(item.getTitle());
        } else {
            label.setText(user.getName());
            String photo = user.getPhoto();
            ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
            ImageLoader.BindResult bind = ImageLoader.get(getContext()).bind(this, imageView, photo);
            if (bind != ImageLoader.BindResult.OK) {
                imageView.setImageResource(R.drawable.ph);
            }
            // For outgoing one-to-one messages, the second icon shows the signed-in user's photo
            // from VkOAuthHelper, or the placeholder when that user is unknown.
            if (isOut) {
                ImageView iconImageView = (ImageView) convertView.findViewById(R.id.icon2);
                UserItem userItem = VkOAuthHelper.getUserItem();
                if (userItem != null) {
                    bind = ImageLoader.get(getContext()).bind(this, iconImageView, userItem.getPhoto());
                    if (bind != ImageLoader.BindResult.OK) {
                        iconImageView.setImageResource(R.drawable.ph);
                    }
                } else {
                    iconImageView.setImageResource(R.drawable.ph);
                }
                iconImageView.setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.icon2).setVisibility(View.GONE);
            }

        }
        // Read state 0 on an incoming message tints the whole row as unread. Every other row
        // clears the background so recycled rows lose the tint.
        if (readState != null && readState == 0 && !isOut) {
            convertView.findViewById(R.id.content).setBackgroundResource(R.drawable.dialog_list_read);
        } else {
            convertView.findViewById(R.id.content).setBackgroundDrawable(null);
        }
        convertView.findViewById(R.id.multiChat).setVisibility(isMultiChat ? View.VISIBLE : View.GONE);
        TextView textView = (TextView) convertView.findViewById(R.id.message);
        View messContainer = convertView.findViewById(R.id.messContainer);
        // Multi-chat and outgoing previews sit in a one-line padded bubble, tinted when read state
        // is 0. One-to-one incoming previews use up to two unpadded lines. Each branch resets
        // every property the other sets, because rows are recycled.
        if (isMultiChat || isOut) {
            textView.setSingleLine(true);
            textView.setMaxLines(1);
            textView.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
            if (readState != null && readState == 0) {
                messContainer.setBackgroundResource(R.drawable.dialog_multi_list_read);
            } else {
                messContainer.setBackgroundDrawable(null);
            }
        } else {
            textView.setSingleLine(false);
            messContainer.setBackgroundDrawable(null);
            textView.setMaxLines(2);
            textView.setPadding(0, 0, 0, 0);
        }
        // An empty body hides both the preview and the date. Emoji bodies are rendered with this
        // adapter as the image getter.
        if (!StringUtil.isEmpty(item.getBody())) {
            if (item.isEmoji()) {
                setSpanned(textView, item.getBody(), this);
            } else {
                setSpanned(textView, item.getBody());
            }
            ((TextView)convertView.findViewById(R.id.date)).setText(item.getDateString());
            textView.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.date).setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
            convertView.findViewById(R.id.date).setVisibility(View.GONE);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.messageIcon);
        Integer messageIcon = item.getMessageIcon();
        // The icon is a drawable resource id. When it is null, the drawable is cleared as well as
        // hidden.
        if (messageIcon != null) {
            imageView.setImageResource(messageIcon);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public Drawable getDrawable(String source) {
        // The Html source attribute becomes the file name in the emoji image URL.
        Bitmap bitmap = ImageLoader.get(getContext()).getBitmap(this, "http://vk.com/images/emoji/smiles/" + source + ".png");
        // A null bitmap yields a null drawable, which the caller receives as is.
        BitmapDrawable bitmapDrawable = bitmap == null ? null : new BitmapDrawable(bitmap);
        if (bitmapDrawable != null) {
            // Found emoji are sized to 18dp squares so they fit the text line.
            int w = UiUtil.getDp(getContext(), 18);
            int h = UiUtil.getDp(getContext(), 18);
            bitmapDrawable.setBounds(0, 0, w, h);
        }
        return bitmapDrawable;
    }

}
