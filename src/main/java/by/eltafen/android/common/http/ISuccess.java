package by.eltafen.android.common.http;

/**
 * Receives the result of a finished task on the UI thread.
 */
public interface ISuccess<T> {

    void success(T object);

}
