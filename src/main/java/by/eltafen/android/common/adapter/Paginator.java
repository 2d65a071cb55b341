package by.eltafen.android.common.adapter;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.json.BaseModel;

import java.util.List;

/**
 * Loads a list's next page when it is scrolled near its end: nextPage() steps the caller's
 * position, load(value) fetches the page, and updateAdapter(page) adds it to the adapter. An
 * empty page ends the paging.
 */
public abstract class Paginator<T> implements AbsListView.OnScrollListener {

    private final ICommonTaskDelegate owner;

    private final AbstractAdapterWithViewHolder<T> adapter;

    private final View loadingView;

    private final int threshold;

    private boolean loading;

    private boolean finished;

    public Paginator(ICommonTaskDelegate owner, ListView listView, AbstractAdapterWithViewHolder<T> adapter) {
        this(owner, listView, adapter, null, 1);
    }

    /**
     * @param loadingView shown while a page loads; may be null
     * @param threshold how many rows before the end the next page starts loading
     */
    public Paginator(ICommonTaskDelegate owner, ListView listView, AbstractAdapterWithViewHolder<T> adapter, View loadingView, int threshold) {
        this.owner = owner;
        this.adapter = adapter;
        this.loadingView = loadingView;
        this.threshold = threshold;
        listView.setOnScrollListener(this);
    }

    public abstract String nextPage();

    public abstract void load(String pageItem);

    public abstract BaseModel.ICreator<T> getModelCreator();

    public void addToList(List<T> list, List<T> add) {
        list.addAll(add);
    }

    /**
     * Adds a loaded page to the adapter; a null or empty page means there are no more.
     */
    public void updateAdapter(List<T> page) {
        loading = false;
        owner.dismissLoadingDialog();
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (page == null || page.isEmpty()) {
            finished = true;
            return;
        }
        addToList(adapter.getList(), page);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!loading && !finished && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - threshold) {
            loading = true;
            owner.showLoadingDialog();
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            load(nextPage());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

}
