/*
 * Exercises NetworkConnection against a local MockWebServer. Each connect builds a request to
 * /index.php with the GraphQL text in the query string and a token form field. The listener
 * records either the reply or the error code, plus the looper it ran on. connect blocks until
 * callbackLooper is set, so a test that calls it again must clear that field first. One test
 * checks the method, query, body and main-thread delivery; the other maps five failing server
 * behaviours to their error codes.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import java.net.URL;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request class the fragments rely on: what it sends, and how each outcome reaches them. */
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionTest {

    /**
     * A fresh server per test instance, started in start and shut down in stop.
     */
    private final MockWebServer server = new MockWebServer();
    private JSONObject reply;
    private ConnectionErrorCode failure;
    /**
     * Null until either callback runs; connect's wait uses it as the completion signal.
     */
    private Looper callbackLooper;

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private void connect(String query) throws Exception {
        // The query is appended unencoded; the first test checks that the server still decodes the
        // same text from the query parameter.
        new NetworkConnection.Builder(new URL(server.url("/index.php") + "?api=graphql&query=" + query),
                new NetworkConnection.Listener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        callbackLooper = Looper.myLooper();
                        reply = jsonObject;
                    }

                    @Override
                    public void onFailed(String errorDescription, ConnectionErrorCode errorCode) {
                        callbackLooper = Looper.myLooper();
                        failure = errorCode;
                    }
                }, RuntimeEnvironment.getApplication()).addBodyParam("token", "T").build().Connect();
        // Returns after success or failure alike; the test reads reply or failure afterward.
        TestSupport.waitFor(() -> callbackLooper != null);
    }

    @Test
    public void sendsEncodedQueryAndFormBodyAndDeliversReplyOnMainThread() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"data\":{\"n\":1}}"));
        String graphQL = "{ get_records(module: \"Leads\") { records { id } } }";
        connect(graphQL);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals(graphQL, request.getRequestUrl().queryParameter("query"));
        // The single body parameter arrives form-encoded as name=value.
        assertEquals("token=T", request.getBody().readUtf8());
        // The callback ran on the main looper, not on a background thread.
        assertSame(Looper.getMainLooper(), callbackLooper);
        assertEquals(1, reply.getJSONObject("data").getInt("n"));
    }

    @Test
    public void eachFailureReachesOnFailedWithItsCode() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        connect("x");
        assertEquals(ConnectionErrorCode.WRONG_STATUS, failure);

        // Without this reset the next connect's wait would pass at once on the previous call's
        // looper.
        callbackLooper = null;
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{}"));
        connect("x");
        assertEquals(ConnectionErrorCode.AUTHENTICATION_ERROR, failure);

        callbackLooper = null;
        server.enqueue(new MockResponse().setBody("<html>not json</html>"));
        connect("x");
        assertEquals(ConnectionErrorCode.JSON_ERROR, failure);

        callbackLooper = null;
        // The connection stays open with no reply, so the outcome depends on the class's own
        // timeout.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        connect("x");
        assertEquals(ConnectionErrorCode.TIMED_OUT, failure);

        callbackLooper = null;
        // After shutdown the request cannot connect at all, which is reported as UNKNOWN_ERROR.
        server.shutdown();
        connect("x");
        assertEquals(ConnectionErrorCode.UNKNOWN_ERROR, failure);
        // None of the five failures ever reached onSuccess.
        assertNull(reply);
    }
}
