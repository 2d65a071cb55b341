/*
 * List adapter for attached file URIs. Each row shows an audio or document icon, the URI's last
 * path segment as its title, and a delete button tagged with the URI.
 */
package by.eltafen.android.vktalk.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.vktalk.R;

import java.util.List;

public class DocAdapter extends AbstractAdapterWithViewHolder<Uri> {

    public DocAdapter(Context c, List<Uri> pList) {
        super(c, R.layout.attach_file_layout_p, pList);
    }

    @Override
    public void init(ViewHolder convertView, Uri item) {
        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
        TextView textView = (TextView) convertView.findViewById(R.id.title);
        // Checks the whole URI string and is case-sensitive, so ".MP3" gets the document icon.
        if (item.toString().endsWith(".mp3")) {
            imageView.setImageResource(R.drawable.ic_file_audio);
        } else {
            imageView.setImageResource(R.drawable.ic_file_doc);
        }
        // The tag lets the delete button's handler find which Uri this row holds.
        convertView.findViewById(R.id.delete).setTag(item);
        textView.setText(item.getLastPathSegment());
    }
}
