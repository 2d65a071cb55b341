/*
 * Base fragment for list screens that shows and hides a loading indicator and an empty-state
 * message by changing the visibility of views in the fragment's own layout. Each view is looked up
 * by id on every call. Each method does nothing while the fragment has no view, so calls made
 * before the view is created or after it is destroyed are ignored.
 */
package by.eltafen.android.vktalk;

import android.view.View;
import android.widget.TextView;

import by.eltafen.android.common.http.json.BaseModel;

public abstract class XLoadArrayListFragment<T extends BaseModel> extends by.eltafen.android.common.XLoadArrayListFragment<T> {

    protected static final String INTENT_FILTER_SEARCH = "filter_search";
    protected static final String INTENT_OFFSET = "offset";

    @Override
    public void showLoadingDialog() {
        // A layout without an R.id.loading view is skipped instead of failing.
        if (getView() != null) {
            View view = getView().findViewById(R.id.loading);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void dismissLoadingDialog() {
        if (getView() != null) {
            View view = getView().findViewById(R.id.loading);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void hideEmptyView() {
        View view = getView();
        if (view != null) {
            // Unlike the loading view, the empty view is expected in every layout that uses these
            // methods.
            view.findViewById(R.id.emptyView).setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text from a string resource id before showing the view. hideEmptyView changes only
     * visibility, so the last text stays in place for the next show.
     */
    protected void showEmptyView(int id) {
        View view = getView();
        if (view != null) {
            TextView emptyView = (TextView) view.findViewById(R.id.emptyView);
            emptyView.setText(id);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

}
