/*
 * Checks the shared HttpClient and the JSON task path against a local HttpServer on a free port of
 * 127.0.0.1. The server answers /bad with text that is not JSON and /401 with a 401 status and an
 * error body. Any other path gets BODY, compressed with gzip when the request's Accept-Encoding is
 * exactly gzip. One test registers an IHttpRule and records in events the order of the rule's
 * hooks and the server's handling. The other runs a JsonObjectHttpAsynkTask through run() for each
 * kind of outcome and reports which delegate callback, or success, it reached.
 */
package by.eltafen.android.common.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import by.eltafen.android.common.CoreApplication;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.http.task.JsonObjectHttpAsynkTask;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public class HttpTest {

    /**
     * Holds a non-ASCII character, so a body decoded with the wrong charset would not compare
     * equal.
     */
    private static final String BODY = "{\"a\":\"\u00e9\"}";

    /**
     * Synchronized because the server's handler thread and the test thread both add to it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private HttpServer server;

    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                events.add("request");
                byte[] body = (path.equals("/bad") ? "not json" : path.equals("/401") ? "{\"error\":\"need_captcha\"}" : BODY).getBytes("UTF-8");
                // Compression happens only for the exact header value gzip, and the response then
                // carries a matching Content-Encoding.
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Accept-Encoding"))) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(out);
                    gzip.write(body);
                    gzip.close();
                    body = out.toByteArray();
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                }
                // The length is that of the bytes actually sent, after any compression.
                exchange.sendResponseHeaders(path.equals("/401") ? 401 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void aRuleRunsBeforeTheRequestAndGetsTheDecodedBodyAfter() throws IOException {
        // The rule matches only /rule, so the later /other request adds just the server's own
        // entry: four events in all.
        HttpClient.getInstance().addRule(new IHttpRule() {
            @Override
            public boolean matches(HttpUriRequest request) {
                return request.getURI().getPath().equals("/rule");
            }

            @Override
            public String id() {
                return "test";
            }

            @Override
            public void execute(HttpUriRequest request) {
                events.add("execute");
            }

            @Override
            public String encoding() {
                return "UTF-8";
            }

            @Override
            public void response(String body) {
                events.add("response " + body);
            }
        });
        HttpClient.getInstance().setGzipEnabled(true);

        HttpClient.Response response = HttpClient.getInstance().execute(new HttpGet(base + "/rule"));

        // execute runs before the server sees the request, and response gets the body already
        // decompressed and decoded as UTF-8.
        assertEquals(Arrays.asList("execute", "request", "response " + BODY), events);
        assertEquals(BODY, response.body);
        HttpClient.getInstance().execute(new HttpGet(base + "/other"));
        assertEquals(4, events.size());
    }

    @Test
    public void aTasksOutcomeGoesToTheDelegateOrToSuccessOnTheUiThread() throws Exception {
        // Binding and then closing a socket gives a port with nothing listening, for the
        // no-connection case.
        ServerSocket closed = new ServerSocket(0);
        closed.close();

        // Success is delivered on the main looper even though this delegate's runOnUiThread does
        // nothing.
        assertEquals("success " + BODY + " on main true", run(base + "/ok"));
        // A 401 reaches onParseContentException with an InvalidStatusException cause that holds
        // the status and the raw body.
        assertEquals("parse T InvalidStatusException 401 {\"error\":\"need_captcha\"}", run(base + "/401"));
        // Unparseable text arrives as a parse failure whose cause is a JSONException.
        assertEquals("parse T JSONException", run(base + "/bad"));
        assertEquals("noConnection T", run("http://127.0.0.1:" + closed.getLocalPort() + "/"));
        // The space makes the URL malformed, which reaches onOtherError as an
        // IllegalArgumentException.
        assertEquals("other T IllegalArgumentException", run(base + "/a b"));
    }

    /**
     * Starts a task the way the app does and waits for its outcome; the delegate's runOnUiThread
     * never runs anything, as in the app's background delegates.
     */
    private String run(final String url) throws InterruptedException {
        // A one-element array lets the anonymous callbacks hand back the outcome; the first
        // outcome written ends the wait.
        final String[] outcome = new String[1];
        final ICommonTaskDelegate delegate = new ICommonTaskDelegate() {
            @Override
            public void showLoadingDialog() {
            }

            @Override
            public void dismissLoadingDialog() {
            }

            @Override
            public void onOtherError(AbstractTaskCreator taskCreator, Throwable otherError) {
                outcome[0] = "other " + taskCreator.getName() + " " + otherError.getClass().getSimpleName();
            }

            @Override
            public void onNoConnection(AbstractTaskCreator taskCreator) {
                outcome[0] = "noConnection " + taskCreator.getName();
            }

            @Override
            public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException e) {
                // The simple class name of the cause tells the parse cases apart.
                outcome[0] = "parse " + taskCreator.getName() + " " + e.getCause().getClass().getSimpleName();
                if (e.getCause() instanceof InvalidStatusException) {
                    InvalidStatusException status = (InvalidStatusException) e.getCause();
                    outcome[0] += " " + status.getStatusCode() + " " + status.getEntityValue();
                }
            }

            @Override
            public void runOnUiThread(Runnable runnable) {
            }

            @Override
            public void executeTask(AbstractTaskCreator taskCreator) {
                taskCreator.start();
            }

            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }
        };
        delegate.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                return new JsonObjectHttpAsynkTask(url, false, false, delegate) {
                    @Override
                    public void success(JSONObject object) {
                        outcome[0] = "success " + object + " on main " + (Looper.myLooper() == Looper.getMainLooper());
                    }
                };
            }

            @Override
            public String getName() {
                return "T";
            }
        });
        // Polls for up to ten seconds, idling the main looper on each pass so callbacks posted to
        // it run; a timeout returns null.
        long end = System.currentTimeMillis() + 10000;
        while (outcome[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return outcome[0];
    }

}
