/*
 * File-browser list adapter that shows folders, mp3 files and other files with separate icons. A
 * null entry in the list stands for a parent-directory row labelled "..".
 */
package by.eltafen.android.vktalk.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.vktalk.R;

import java.io.File;
import java.util.List;

public class FileAdapter extends AbstractAdapterWithViewHolder<File> {

    public FileAdapter(Context c, List<File> pList) {
        super(c, R.layout.file_item_layout, pList);
    }

    @Override
    public void init(ViewHolder convertView, File item) {
        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
        TextView textView = (TextView) convertView.findViewById(R.id.label);
        // A null item draws the parent-directory row: no icon, and the label indented by 25dp to
        // take the icon's place.
        if (item == null) {
            imageView.setVisibility(View.GONE);
            textView.setPadding(UiUtil.getDp(getContext(), 25), 0, 0, 0);
            textView.setText("..");
        } else {
            // Directories are checked first, so a folder whose name ends in ".mp3" still gets the
            // folder icon.
            if (item.isDirectory()) {
                imageView.setImageResource(R.drawable.ic_folder);
            } else if (item.getName().endsWith(".mp3")) {
                imageView.setImageResource(R.drawable.ic_file_audio);
            } else {
                imageView.setImageResource(R.drawable.ic_file_doc);
            }
            imageView.setVisibility(View.VISIBLE);
            // The padding and icon visibility are reset on every real file, since a recycled view
            // may have been the ".." row.
            textView.setPadding(0, 0, 0, 0);
            textView.setText(item.getName());
        }
    }
}
