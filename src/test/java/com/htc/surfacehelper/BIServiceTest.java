/*
 * Checks IBIService's analytics batch: pushed key and value pairs leave as one broadcast, sent
 * only to the receiver that the package manager lists for the analytics action, with a required
 * permission and the fields app_id and Timestamp added. UnityActivity records the permission
 * passed to sendBroadcast, and sent() drains the main looper before counting broadcasts. Each test
 * pushes pairs, sends, and then checks the count, the target and the extras.
 */
package com.htc.surfacehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.htc.biservice.BIReceiver;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BIServiceTest {
    public static class UnityActivity extends Activity {
        String permission;

        @Override
        public void sendBroadcast(Intent intent, String receiverPermission) {
            // The permission is recorded and the broadcast still goes through, so delivery can be
            // checked as well.
            permission = receiverPermission;
            super.sendBroadcast(intent, receiverPermission);
        }
    }

    private final BIReceiver receiver = new BIReceiver();
    private UnityActivity activity;
    private final IBIService bi = new IBIService();

    @Before
    public void unityActivity() {
        activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Registering alone is not enough: the batch is only sent once findable lists a receiver
        // package.
        activity.registerReceiver(receiver, new IntentFilter(HostExample.ANALYTICS));
    }

    private int sent() {
        shadowOf(Looper.getMainLooper()).idle();
        // The count covers every broadcast sent through the application, so 1 means no other
        // package was also sent the batch.
        return shadowOf(activity.getApplication()).getBroadcastIntents().size();
    }

    @Test
    public void batchGoesOnlyToTheAnalyticsReceiverWithItsPermission() {
        // Two packages are listed for the action, yet the explicit component of the one broadcast
        // names only com.htc.biservice.
        HostExample.findable(activity, "com.other");
        HostExample.findable(activity, "com.htc.biservice");
        bi.PushBIData("scene", "lobby");
        bi.PushBIData("fps", "72");
        bi.PushBIData("scene", "arena");
        bi.SendBIData();
        assertEquals(1, sent());
        assertEquals("com.htc.biservice", shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getComponent().getPackageName());
        assertEquals("com.htc.permission.APP_PLATFORM", activity.permission);
        assertEquals(1, receiver.received.size());
        Bundle extras = receiver.received.get(0);
        assertEquals("com.htc.vive.vrs", extras.getString("app_id"));
        // The timestamp has the form of a four-digit year, month and day, then hours, minutes and
        // seconds, all with two digits.
        assertTrue(extras.getString("Timestamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("arena", extras.getString("scene"));
        assertEquals("72", extras.getString("fps"));
    }

    @Test
    public void withoutReceiverNothingIsSentAndTheBatchIsCleared() {
        bi.PushBIData("dropped", "1");
        bi.SendBIData();
        assertEquals(0, sent());
        HostExample.findable(activity, "com.htc.biservice");
        bi.PushBIData("kept", "2");
        bi.SendBIData();
        assertEquals(1, sent());
        // The pair pushed while no receiver was listed is not carried into the next batch.
        assertFalse(receiver.received.get(0).containsKey("dropped"));
    }

    @Test
    public void sendWithNothingQueuedSendsNothingAndLogsAnError() {
        bi.SendBIData();
        assertEquals(0, sent());
        // An empty send logs at ERROR level, which is the first entry under this tag.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("VD_BIService").get(0).type);
    }
}
