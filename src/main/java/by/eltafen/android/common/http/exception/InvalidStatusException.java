/*
 * Carries an unwanted HTTP status code together with the response body text.
 */
package by.eltafen.android.common.http.exception;

/**
 * An HTTP status other than 200, with the response body.
 */
public class InvalidStatusException extends Exception {

    private final int statusCode;

    private final String entityValue;

    public InvalidStatusException(int statusCode, String entityValue) {
        // The message holds only the code, for example "HTTP status 404"; the body is kept
        // separately.
        super("HTTP status " + statusCode);
        this.statusCode = statusCode;
        this.entityValue = entityValue;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getEntityValue() {
        return entityValue;
    }

}
