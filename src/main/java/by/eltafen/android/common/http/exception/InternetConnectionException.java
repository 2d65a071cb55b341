package by.eltafen.android.common.http.exception;

/**
 * The server could not be reached or the connection broke (wraps the IOException).
 */
public class InternetConnectionException extends Exception {

    public InternetConnectionException(Throwable cause) {
        super(cause);
    }

}
