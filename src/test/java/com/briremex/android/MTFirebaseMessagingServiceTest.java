/*
 * Tests the messaging service under Robolectric. The service must be registered for the messaging
 * event. A notification message must become a shown notification whose tap opens MainActivity.
 * Data messages carrying a taxi status must produce localized notifications. The default locale is
 * restored after each test because one case switches it to French.
 */
package com.briremex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MTFirebaseMessagingServiceTest {

    private final Locale locale = Locale.getDefault();
    private MTFirebaseMessagingService service;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        service = Robolectric.setupService(MTFirebaseMessagingService.class);
        notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** Hands the message to the service; returns the title and text it showed, or null when it showed nothing. */
    private String receive(final RemoteMessage message) {
        // Clearing first means an empty list afterwards proves that this message showed nothing.
        notificationManager.cancelAll();
        service.onMessageReceived(message);
        final List<Notification> shown = shadowOf(notificationManager).getAllNotifications();
        if (shown.isEmpty()) {
            return null;
        }
        final Bundle extras = shown.get(0).extras;
        // A missing text comes out as the word null through concatenation, and the expectations
        // rely on that.
        return extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * Arguments are read as key, value pairs, so their count must be even.
     */
    private static RemoteMessage data(final String... keysAndValues) {
        final RemoteMessage.Builder builder = new RemoteMessage.Builder("app@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void showsNotificationMessagesThatOpenTheApp() throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application.getPackageName());
        // The messaging event intent for this package must resolve to this service class, which
        // checks the manifest registration.
        assertEquals(MTFirebaseMessagingService.class.getName(), application.getPackageManager().resolveService(event, 0).serviceInfo.name);

        final Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Hello");
        message.putString("gcm.n.body", "Your driver is near");
        assertEquals("Hello / Your driver is near", receive(new RemoteMessage(message)));

        // Sending the notification's content intent acts as a tap, and Robolectric records the
        // activity it starts.
        shadowOf(notificationManager).getAllNotifications().get(0).contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTaxiStatusDataMessages() {
        assertEquals("Your Taxi Arrived / Taxi #42", receive(data("status", "CAR_ON_SITE", "vehicleId", "42")));
        // Going by these expectations, a NEW status is shown only when a reservation value is
        // present, and CANCELLED shows nothing.
        assertEquals("Your Taxi Reservation Dispatched / null", receive(data("status", "NEW", "reservation", "7")));
        assertNull(receive(data("status", "NEW")));
        assertNull(receive(data("status", "CANCELLED")));

        Locale.setDefault(Locale.FRENCH);
        // The lower-case status is still recognized, and the title follows the French default
        // locale.
        assertEquals("Votre taxi arrive / null", receive(data("status", "car_on_site")));
    }
}
