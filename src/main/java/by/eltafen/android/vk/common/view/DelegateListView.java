/*
 * Subclasses provide load and onRefresh plus the ids of their layout and loading view, and this
 * class wires the rest at construction. Task callbacks arrive through ICommonTaskDelegate:
 * showLoadingDialog and dismissLoadingDialog toggle the loading view, each error callback goes
 * through showError, runOnUiThread hands work to the main thread, and executeTask simply starts
 * the task.
 */
package by.eltafen.android.vk.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;

/**
 * A view that inflates its layout (getLayoutId()) into itself and serves as the delegate of the
 * tasks it starts: the view getLoadingId() shows while loading, errors show as a toast. Taps on its
 * list (@android:id/list) go to onItemClick.
 */
public abstract class DelegateListView extends FrameLayout implements ICommonTaskDelegate, AdapterView.OnItemClickListener {

    /** A view that reloads its data when told that it changed. */
    public interface INotifyDataSetChanged {
        void notifyDataSetChanged();
    }

    /**
     * The inflated layout; every lookup of the list and of the loading view searches under it.
     */
    private View root;

    public DelegateListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout();
    }

    public DelegateListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public DelegateListView(Context context) {
        super(context);
        inflateLayout();
    }

    /**
     * Called from every constructor, before any subclass field initializer or constructor body
     * runs, so getLayoutId and getListView must not rely on subclass fields.
     */
    private void inflateLayout() {
        // Passing this as parent with attachToRoot false lets the layout's own params be built for
        // a FrameLayout; addView then attaches it as the child.
        root = LayoutInflater.from(getContext()).inflate(getLayoutId(), this, false);
        addView(root);
        ListView listView = getListView();
        if (listView != null) {
            listView.setOnItemClickListener(this);
        }
    }

    public abstract int getLayoutId();

    public abstract int getLoadingId();

    public abstract void load();

    public abstract void onRefresh();

    public View getRoot() {
        return root;
    }

    public ListView getListView() {
        return (ListView) root.findViewById(android.R.id.list);
    }

    @Override
    public void showLoadingDialog() {
        setLoadingVisibility(View.VISIBLE);
    }

    @Override
    public void dismissLoadingDialog() {
        setLoadingVisibility(View.GONE);
    }

    private void setLoadingVisibility(int visibility) {
        // Looked up on each call; a layout without that id makes showing and hiding the loading
        // view do nothing.
        View loading = root.findViewById(getLoadingId());
        if (loading != null) {
            loading.setVisibility(visibility);
        }
    }

    @Override
    public void onOtherError(AbstractTaskCreator taskCreator, Throwable error) {
        Log.d("DelegateListView", "error " + error);
        showError("vk_unknown_error");
    }

    @Override
    public void onNoConnection(AbstractTaskCreator taskCreator) {
        showError("error_internet_connnection");
    }

    @Override
    public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException e) {
        showError("error_request_parse");
    }

    private void showError(String stringName) {
        // Hides the loading view first so it doesn't stay up after a failed task.
        dismissLoadingDialog();
        Toast.makeText(getContext(), StringUtil.getStringResource(stringName), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        // Always posts, even when already on the main thread, so the runnable runs later rather
        // than inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public void executeTask(AbstractTaskCreator taskCreator) {
        taskCreator.start();
    }
}
