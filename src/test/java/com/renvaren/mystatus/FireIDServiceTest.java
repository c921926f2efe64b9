/*
 * Robolectric tests for FireIDService. A new token must land in the "RefreshedToken" preference,
 * which is read back through Global. Each message must post or replace one notification, id 1000,
 * on channel "me_status", titled "MyStatus" and holding the latest body, whose tap opens the store
 * page for com.renvaren.mystatus. A message with no notification part must still post the title
 * with no text.
 */
package com.renvaren.mystatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.renvaren.mystatus.Common.Global;
import com.renvaren.mystatus.Firebase.FireIDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FireIDServiceTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own created service.
     */
    private final FireIDService service = Robolectric.buildService(FireIDService.class).create().get();

    /**
     * Builds a RemoteMessage whose notification body is the given text, read back later as the
     * notification's text.
     */
    private static RemoteMessage message(String body) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", body);
        return new RemoteMessage(bundle);
    }

    @Test
    public void aNewTokenIsStored() {
        service.onNewToken("token-1");

        // The token is read through Global, so the service and Global must use the same
        // preferences file and key.
        assertEquals("token-1", Global.getPreference("RefreshedToken", ""));
    }

    @Test
    public void aMessageBecomesOneNotificationOpeningTheStorePage() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registers a fake store activity for the market Uri, so the view intent for the store
        // page resolves on the shadow package manager.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "store.Details";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "store";
        shadowOf(service.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.renvaren.mystatus")), store);

        service.onMessageReceived(message("first"));
        service.onMessageReceived(message("second"));

        // Two messages still leave one notification because both use id 1000, and the second
        // replaces the first, which is why the text is "second".
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(1000);
        assertEquals("me_status", notification.getChannelId());
        assertEquals("MyStatus", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("second", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow returns the intent wrapped in the PendingIntent, so the test can check the
        // Uri it opens.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("market://details?id=com.renvaren.mystatus", opened.getDataString());
    }

    @Test
    public void aDataOnlyMessageShowsTheTitleAlone() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // An empty bundle carries no notification part at all, only an empty message.
        service.onMessageReceived(new RemoteMessage(new Bundle()));

        Notification notification = shadowOf(manager).getNotification(1000);
        assertEquals("MyStatus", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
