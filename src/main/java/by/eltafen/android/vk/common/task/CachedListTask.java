package by.eltafen.android.vk.common.task;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;

import java.util.List;

/**
 * Reads a page of cached models (ordered by getSortColumn(), limit and offset) off the UI thread,
 * passes it through convertList there and hands it to success on the UI thread (null when the
 * cache holds none). showLoading drives the delegate's loading indicator.
 */
public abstract class CachedListTask<T> extends AbstractTaskCreator {

    private final ICommonTaskDelegate delegate;

    private final BaseModel.ICreator<T> creator;

    private final boolean showLoading;

    private final int limit;

    private final int offset;

    /** A limit of 0 or less reads every row. */
    public CachedListTask(ICommonTaskDelegate delegate, BaseModel.ICreator<T> creator, boolean showLoading, int limit, int offset) {
        this.delegate = delegate;
        this.creator = creator;
        this.showLoading = showLoading;
        this.limit = limit;
        this.offset = offset;
    }

    public abstract void success(List<T> result);

    protected void convertList(List<T> modelList) {
    }

    /** The ORDER BY clause, e.g. "getDate desc"; null for none. */
    public String getSortColumn() {
        return null;
    }

    @Override
    public CommonAsynkTask create() {
        return new CommonAsynkTask<List<T>>(delegate) {
            @Override
            @SuppressWarnings("unchecked")
            protected List<T> doTask() {
                List<T> list = (List<T>) ModelCacheManager.get(ContextHolder.getInstance().getContext()).getModelList(creator,
                        getSortColumn(), limit > 0 ? String.valueOf(limit) : null, limit > 0 ? String.valueOf(offset) : null);
                convertList(list);
                return list;
            }

            @Override
            protected boolean isShowLoading() {
                return showLoading;
            }

            @Override
            protected boolean isDismissLoading() {
                return showLoading;
            }

            @Override
            public void success(List<T> result) {
                CachedListTask.this.success(result);
            }
        };
    }
}
