/*
 * One shared Apache HTTP client for every thread, with pooled connections and fixed timeouts.
 * execute() runs each matching IHttpRule before the request is sent. It then reads the whole body
 * into a String, unzipping it when the server used gzip, and passes that body to the same rules.
 * It returns the status and the body without judging the status.
 */
package by.eltafen.android.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The shared HTTP client (Apache's DefaultHttpClient, safe for several threads). Each request
 * passes through the {@link IHttpRule}s that match it, and its body is read as a String.
 */
public class HttpClient {

    /**
     * Built when the class loads, so every caller shares one client and one connection pool.
     */
    private static final HttpClient INSTANCE = new HttpClient();

    private final DefaultHttpClient client;

    /**
     * Copy-on-write, so addRule can run while other threads loop over the rules in execute.
     */
    private final List<IHttpRule> rules = new CopyOnWriteArrayList<IHttpRule>();

    /**
     * Volatile, so a change made on one thread is seen by requests sent from others.
     */
    private volatile boolean gzipEnabled;

    private HttpClient() {
        HttpParams params = new BasicHttpParams();
        // Connect timeout 20 s; the read timeout below is 30 s, in milliseconds.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        // the long poll holds a request 25 s
        HttpConnectionParams.setSoTimeout(params, 30000);
        // At most 20 open connections in all and 10 to any one host.
        ConnManagerParams.setMaxTotalConnections(params, 20);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // A thread-safe connection manager, so several task threads can call execute at once.
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public void addRule(IHttpRule rule) {
        rules.add(rule);
    }

    public void setGzipEnabled(boolean gzipEnabled) {
        this.gzipEnabled = gzipEnabled;
    }

    /**
     * Sends the request and reads the whole body, whatever the status. A rule's response() is
     * not called when the request fails.
     */
    public Response execute(HttpUriRequest request) throws IOException {
        // Rules run in the order they were added, each one seeing the request as changed by the
        // rules before it.
        List<IHttpRule> matched = new ArrayList<IHttpRule>();
        for (IHttpRule rule : rules) {
            if (rule.matches(request)) {
                matched.add(rule);
                rule.execute(request);
            }
        }
        // Added after the rules have run.
        if (gzipEnabled) {
            request.addHeader("Accept-Encoding", "gzip");
        }
        HttpResponse response = client.execute(request);
        // The first matching rule sets the charset for the whole body; with no match, UTF-8 is
        // used.
        String body = read(response.getEntity(), matched.isEmpty() ? "UTF-8" : matched.get(0).encoding());
        for (IHttpRule rule : matched) {
            rule.response(body);
        }
        return new Response(response.getStatusLine().getStatusCode(), body);
    }

    private static String read(HttpEntity entity, String encoding) throws IOException {
        // A response with no entity gives an empty body, not null.
        if (entity == null) {
            return "";
        }
        InputStream in = entity.getContent();
        try {
            Header contentEncoding = entity.getContentEncoding();
            // Decided by the response's Content-Encoding header, so a gzip body is unzipped even
            // when gzip was not asked for.
            if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded only once all bytes are read, so a multi-byte character split between two 8
            // KB reads still decodes whole; an unknown charset name throws
            // UnsupportedEncodingException.
            return out.toString(encoding);
        } finally {
            // Closing the content stream also returns the connection to the pool.
            in.close();
        }
    }

    /**
     * The status code and the body of a response.
     */
    public static class Response {

        public final int status;

        public final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

    }

}
