package by.eltafen.android.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.json.BaseModel;

/**
 * A fragment showing one loaded model: it inflates getFragmentLayout(), calls load() once the
 * view exists, and hands the model given to success() to applyUI().
 */
public abstract class XLoadModelFragment<T extends BaseModel> extends XFragment implements ISuccess<T> {

    public abstract int getFragmentLayout();

    public abstract void load();

    public abstract void applyUI(T model);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getFragmentLayout(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        load();
    }

    @Override
    public void success(T model) {
        if (getView() != null) {
            applyUI(model);
        }
    }

}
