/*
 * Fragment base that shows and hides the loading view inside its own layout, and does nothing
 * before its view exists or when the layout has no view with id loading.
 */
package by.eltafen.android.vktalk;

import android.view.View;

public abstract class XFragment extends by.eltafen.android.common.XFragment {
	
    @Override
    public void showLoadingDialog() {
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
