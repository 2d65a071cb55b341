package by.eltafen.android.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.json.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing a loaded list: it inflates getFragmentLayout() (with a ListView
 * android.R.id.list), calls load() once the view exists, and hands the list given to success()
 * to applyUI(). A saved list is shown again instead of being loaded, after onApplyUI(state).
 */
public abstract class XLoadArrayListFragment<T extends BaseModel> extends XFragment implements ISuccess<List<T>> {

    private static final String STATE_LIST = "x_load_list";

    private List<T> list;

    public abstract int getFragmentLayout();

    public abstract void load();

    public abstract void applyUI(List<T> list);

    protected abstract void hideEmptyView();

    /**
     * Restores the subclass's own state before the saved list is applied.
     */
    protected void onApplyUI(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getFragmentLayout(), container, false);
        View listView = view.findViewById(android.R.id.list);
        if (listView instanceof ListView) {
            ((ListView) listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onListItemClick((ListView) parent, v, position, id);
                }
            });
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(getClass().getClassLoader());
            onApplyUI(savedInstanceState);
            List<T> saved = savedInstanceState.getParcelableArrayList(STATE_LIST);
            if (saved != null) {
                success(saved);
                return;
            }
        }
        load();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (list != null) {
            outState.putParcelableArrayList(STATE_LIST, new ArrayList<T>(list));
        }
    }

    /**
     * Keeps the list as getList() and shows it while the view exists.
     */
    @Override
    public void success(List<T> list) {
        this.list = list;
        if (getView() != null) {
            applyUI(list);
        }
    }

    public List<T> getList() {
        return list;
    }

    public ListView getListView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        return (ListView) view.findViewById(android.R.id.list);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

}
