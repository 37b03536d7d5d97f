/*
 * Checks the step actions against Robolectric's sensor manager: support depends on a step-detector
 * sensor being present, and each event sent to listeners counts one step between start and stop.
 * The shared ShadowSensor is built with the test object, before setUp runs, and is added to the
 * sensor manager only in tests that need it. Results are compared as CordovaHost records them, so
 * a count appears as "OK:3".
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Step counting through the step-detector sensor. */
@RunWith(RobolectricTestRunner.class)
public class MUtilsStepTest {
    private CordovaHost host;
    private ShadowSensorManager sensors;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        sensors = shadowOf((SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE));
        notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Built with the test object; it reports to listeners whether or not it has been added to the
     * sensor manager.
     */
    private final Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);

    private void step() {
        // Sends one event with the value 1 to every registered listener.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(detector, new float[]{1f}).build());
    }

    @Test
    public void isSupportedRealStep() throws Exception {
        // No step-detector sensor has been added yet, so support is false.
        assertEquals("OK:false", host.exec("isSupportedRealStep"));
        sensors.addSensor(detector);
        assertEquals("OK:true", host.exec("isSupportedRealStep"));
    }

    @Test
    public void countsStepsFromStartToStop() throws Exception {
        sensors.addSensor(detector);
        JSONObject options = new JSONObject().put("notificationTitle", "Walking").put("notificationText", "Counting");
        // Title and text in the options must become the notification's title and text.
        assertEquals("OK:OK", host.exec("startRealStep", options));
        step();
        step();
        step();
        assertEquals("OK:3", host.exec("getRealStepCount"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Walking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Counting", notification.extras.getString(Notification.EXTRA_TEXT));
        // The ongoing flag must be set on the counting notification.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);

        assertEquals("OK:OK", host.exec("stopRealStep"));
        // After stop, an event no longer counts: the total stays 3 and no notification remains.
        step();
        assertEquals("OK:3", host.exec("getRealStepCount"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // A restart without options resets the count, so one step gives 1.
        assertEquals("OK:OK", host.exec("startRealStep"));
        step();
        assertEquals("OK:1", host.exec("getRealStepCount"));
    }
}
