/*
 * Shows a list of video Uris as rows of the attach_video_item layout, loading each row's icon from
 * its Uri and tagging the row's delete view with that same Uri.
 */
package by.eltafen.android.vktalk.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.vktalk.R;

import com.google.android.imageloader.ImageLoader;

import java.util.List;

public class VideoAdapter extends AbstractAdapterWithViewHolder<Uri> {

    public VideoAdapter(Context context, List<Uri> listUri) {
        super(context, R.layout.attach_video_item, listUri);
    }

    @Override
    public void init(ViewHolder convertView, Uri item) {
        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
        // The tag is reset on every bind, so a reused row's delete view always carries the Uri it
        // now shows.
        convertView.findViewById(R.id.delete).setTag(item);
        ImageLoader.get(getContext()).bind(this, imageView, item, 4.0, true, true);
    }
}
