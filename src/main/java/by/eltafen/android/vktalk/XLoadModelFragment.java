/*
 * Base fragment for single-model screens that shows or hides the layout's R.id.loading view as
 * loading starts and ends, doing nothing when the view or that id is absent.
 */
package by.eltafen.android.vktalk;

import android.view.View;

import by.eltafen.android.common.http.json.BaseModel;

public abstract class XLoadModelFragment <T extends BaseModel> extends by.eltafen.android.common.XLoadModelFragment<T>{
    
    @Override
    public void showLoadingDialog() {
        // The loading view is optional, so each step is checked for null before its visibility is
        // changed.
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

}
