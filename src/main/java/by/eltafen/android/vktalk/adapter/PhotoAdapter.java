/*
 * Shows picked image URIs as thumbnails through ImageLoader. Each row's delete control is tagged
 * with its URI, so a click handler can tell which image to remove.
 */
package by.eltafen.android.vktalk.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.vktalk.R;

import com.google.android.imageloader.ImageLoader;

import java.util.List;

public class PhotoAdapter extends AbstractAdapterWithViewHolder<Uri> {

	public PhotoAdapter(Context c, List<Uri> pList) {
		super(c, R.layout.attach_gallery_item, pList);
	}

	@Override
	public void init(ViewHolder convertView, Uri uri) {
			ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
			convertView.findViewById(R.id.delete).setTag(uri);
			ImageLoader.get(getContext()).bind(this, imageView, uri, 4.0, true, true);
	}

}
