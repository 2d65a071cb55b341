package by.eltafen.android.common.http;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * A hook of {@link HttpClient}: for each request it matches, execute runs on the worker thread
 * before the request is sent, and response gets the body once it is read in the rule's encoding.
 */
public interface IHttpRule {

    boolean matches(HttpUriRequest request);

    String id();

    void execute(HttpUriRequest request);

    String encoding();

    void response(String body);

}
