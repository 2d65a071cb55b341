package by.eltafen.android.common.cache.model;

/**
 * A model the cache can store: getID() is its key in its table.
 */
public interface ICacheModel {

    long getID();

}
