package by.eltafen.android.common.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * An adapter over the caller's own list (getList() is that list): each row is inflated once from
 * the layout and bound by init(ViewHolder, item), null items included.
 */
public abstract class AbstractAdapterWithViewHolder<T> extends ArrayAdapter<T> {

    private final int layoutResId;

    private final List<T> list;

    public AbstractAdapterWithViewHolder(Context context, int layoutResId, List<T> list) {
        super(context, layoutResId, list);
        this.layoutResId = layoutResId;
        this.list = list;
    }

    public abstract void init(ViewHolder holder, T item);

    /**
     * Binds a view made elsewhere, such as a nested row.
     */
    public void init(View view, T item) {
        init(new ViewHolder(view), item);
    }

    public List<T> getList() {
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        init(holder, getItem(position));
        return convertView;
    }

    protected void setSpanned(TextView textView, String html) {
        textView.setText(Html.fromHtml(html));
    }

    /**
     * Shows the HTML with its images from the getter.
     */
    protected void setSpanned(TextView textView, String html, Html.ImageGetter imageGetter) {
        textView.setText(Html.fromHtml(html, imageGetter, null));
    }

    /**
     * The views of one row.
     */
    public static class ViewHolder {

        private final View view;

        public ViewHolder(View view) {
            this.view = view;
        }

        public View findViewById(int id) {
            return view.findViewById(id);
        }

    }

}
