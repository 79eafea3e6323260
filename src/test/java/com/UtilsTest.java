package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlinx.coroutines.BuildersKt;

import okhttp3.FormBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** getNetworkData's outcomes besides a parsed 200 and a refused login (see LoginActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final MockWebServer server = new MockWebServer();

    private Exception failureOf(Class<?> type) throws Exception {
        try {
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> UtilsKt.getNetworkData(
                    server.url("/index.php").toString(), new FormBody.Builder().add("token", "T").build(),
                    JvmClassMappingKt.getKotlinClass(type), false, "post", continuation));
        } catch (Exception e) {
            return e;
        }
        fail("no exception");
        return null;
    }

    @Test
    public void eachFailedReplyBecomesItsException() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{}"));
        assertEquals(UnKnownErrorException.class, failureOf(ProfileResponse.class).getClass());

        server.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        Exception serverError = failureOf(LoginResponse.class);
        assertEquals(InternalServerErrorException.class, serverError.getClass());
        assertEquals("Server error", serverError.getMessage());

        server.enqueue(new MockResponse().setBody("{\"success\":true}"));
        assertEquals(ResponseDataErrorException.class, failureOf(LoginResponse.class).getClass());

        server.shutdown();
        assertEquals(ServerNotAvailableException.class, failureOf(LoginResponse.class).getClass());
    }
}
