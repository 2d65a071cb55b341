/*
 * Two threads share this filter's work. performFiltering runs on the Filter's worker thread and
 * only reads the cache. publishResults runs on the UI thread and rewrites the adapter's own list
 * in place. The single piece of state they share is the unfiltered snapshot: it is taken on the
 * first non-empty result, reused by later texts, and written back and dropped when the text is
 * cleared.
 */
package by.eltafen.android.vk.common.adapter;

import android.widget.Filter;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.vk.contacts.content.bo.ContactUserItem;
import by.eltafen.android.vk.contacts.content.bo.UserItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters an adapter of cached users by name: a text shows every cached user (sorted by
 * getSortMethod()) whose name or contact name contains it, marking section starts; an empty text
 * brings back the rows the adapter had before filtering.
 */
public abstract class NameAdapterFilter<T extends UserItem> extends Filter {

    /**
     * Its list is edited in place and then notifyDataSetChanged is called, so the adapter is never
     * handed a new list object.
     */
    private final AbstractAdapterWithViewHolder<T> adapter;

    /**
     * The rows the adapter showed before the first filtered result; it is null while no filter is
     * active.
     */
    private List<T> unfiltered;

    public NameAdapterFilter(AbstractAdapterWithViewHolder<T> adapter) {
        this.adapter = adapter;
    }

    /** The ORDER BY clause of the cached users, e.g. "getContactName asc". */
    public abstract String getSortMethod();

    protected abstract BaseModel.ICreator<T> getModelCreator();

    @Override
    @SuppressWarnings("unchecked")
    protected FilterResults performFiltering(CharSequence constraint) {
        // A null constraint counts as empty, and the text is trimmed and lower-cased, so "  Ann "
        // matches as "ann".
        String text = constraint == null ? "" : constraint.toString().trim().toLowerCase();
        if (text.length() == 0) {
            // The values stay null, which publishResults reads as "restore the unfiltered rows".
            return new FilterResults();
        }
        List<T> found = new ArrayList<T>();
        // Reads the whole cached table with no limit or offset, in the same order the adapter
        // sorts by.
        List<T> cached = (List<T>) ModelCacheManager.get(ContextHolder.getInstance().getContext()).getModelList(getModelCreator(), getSortMethod(), null, null);
        String lastCharacter = null;
        if (cached != null) {
            for (T user : cached) {
                String contactName = user instanceof ContactUserItem ? ((ContactUserItem) user).getContactName() : null;
                if (user.getName().toLowerCase().contains(text) || contactName != null && contactName.toLowerCase().contains(text)) {
                    // Because the matches are sorted, users sharing a first character sit
                    // together. For matches Anna, Alex, Boris the flags come out true, false,
                    // true.
                    user.setFirst(!user.getFirstCharacter().equals(lastCharacter));
                    lastCharacter = user.getFirstCharacter();
                    found.add(user);
                }
            }
        }
        FilterResults results = new FilterResults();
        results.values = found;
        results.count = found.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        List<T> list = adapter.getList();
        // There is no filter to undo and none to apply, so the adapter is left untouched.
        if (results.values == null && unfiltered == null) {
            return;
        }
        // The snapshot is taken only once, so a second text does not save the previous filtered
        // rows as the original.
        if (unfiltered == null) {
            unfiltered = new ArrayList<T>(list);
        }
        list.clear();
        list.addAll(results.values != null ? (List<T>) results.values : unfiltered);
        // Dropping the snapshot after a restore lets the next filter capture the rows as they are
        // then.
        if (results.values == null) {
            unfiltered = null;
        }
        adapter.notifyDataSetChanged();
    }
}
