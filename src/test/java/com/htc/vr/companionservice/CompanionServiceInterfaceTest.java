/*
 * Checks CompanionServiceInterface against a stub service bound through Robolectric. Requests sent
 * before binding or after a disconnect are dropped. Once connected, each request is echoed back to
 * the response listener, and a listener that throws does not break the service callback. @Before
 * resets the shared singleton, registers a fresh stub service and installs a listener that records
 * each answer and then throws on responses.
 */
package com.htc.vr.companionservice;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.htc.companionservice.CompanionService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompanionServiceInterfaceTest {
    /**
     * This component is the one Robolectric is told to serve, so bindCompanionService must ask for
     * this package and class to connect.
     */
    private static final ComponentName COMPONENT =
            new ComponentName("com.htc.gatthmdservice", "com.htc.companionservice.CompanionService");
    private final List<String> answers = new ArrayList<String>();
    private final CompanionServiceInterface companion = CompanionServiceInterface.getInstance();

    @Before
    public void registerService() {
        // The singleton outlives each test's application: start as after the service went away.
        companion.mCompanionServiceConnection.onServiceDisconnected(COMPONENT);
        Application application = RuntimeEnvironment.getApplication();
        // Each test gets a new stub service, so no callback registered in an earlier test is kept.
        shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, new CompanionService());
        companion.setContext(application);
        // A faulty listener: it records each response, then throws.
        companion.setResponseListener(new CompanionServiceInterface.ResponseListener() {
            public void onResponse(int requestId, int cmdType, CompanionServiceInterface.ResponseData data) {
                answers.add("response " + requestId + " " + cmdType + " " + new String(data.buffer));
                throw new IllegalStateException("listener fault");
            }
            public void onFailure(int requestId, int cmdType, int failure) {
                answers.add("failure " + requestId + " " + cmdType + " " + failure);
            }
        });
    }

    private void bind() {
        companion.bindCompanionService();
        // The connection callback is delivered on the main looper, so it runs only after this
        // drain.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestsReachTheServiceAndAnswersReachTheListener() throws Exception {
        bind();
        assertTrue(companion.checkIsServiceConnected());
        companion.sendRequest(7, 3, "ping".getBytes());
        // Calls the service callback directly, as the service would for a failed request. The
        // listener's throw on the earlier response did not stop this call.
        companion.mCompanionServiceCallback.onFailure(8, 4, 2);
        assertEquals(asList("response 7 3 ping", "failure 8 4 2"), answers);
    }

    @Test
    public void requestsBeforeConnectionOrAfterDisconnectAreDropped() {
        // This request comes before any connection and is dropped.
        companion.sendRequest(1, 1, new byte[0]);
        bind();
        companion.mCompanionServiceConnection.onServiceDisconnected(COMPONENT);
        assertFalse(companion.checkIsServiceConnected());
        // This request comes after the disconnect and is also dropped, so the listener is never
        // called.
        companion.sendRequest(2, 1, new byte[0]);
        assertEquals(asList(), answers);
    }

    @Test
    public void aThrowingListenerDoesNotBreakTheServiceCallback() throws Exception {
        // The listener throws, yet this direct call returns normally and the test passes; the
        // exception is not passed on to the caller.
        companion.mCompanionServiceCallback.onResponse(5, 6, "x".getBytes());
        assertEquals(asList("response 5 6 x"), answers);
    }
}
