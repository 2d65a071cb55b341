package by.eltafen.android.common.http.exception;

/**
 * A response that could not be used: bad content, or a bad status (cause InvalidStatusException).
 */
public class ParseContentException extends Exception {

    public ParseContentException(Throwable cause) {
        super(cause);
    }

}
