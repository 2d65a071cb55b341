/*
 * List adapter for attached audio URIs. It shows each URI's last path segment as the row title and
 * keeps the URI on the row's delete button.
 */
package by.eltafen.android.vktalk.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.vktalk.R;

import java.util.List;

public class AudioAdapter extends AbstractAdapterWithViewHolder<Uri> {

    public AudioAdapter(Context c, List<Uri> pList) {
        super(c, R.layout.attach_audio_layout_p, pList);
    }

    @Override
    public void init(ViewHolder convertView, Uri item) {
        TextView textView = (TextView) convertView.findViewById(R.id.title);
        // The tag lets whoever handles the delete button read back which Uri the row belongs to.
        convertView.findViewById(R.id.delete).setTag(item);
        textView.setText(item.getLastPathSegment());
    }
}
