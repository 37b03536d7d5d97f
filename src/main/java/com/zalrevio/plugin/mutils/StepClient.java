/*
 * Counts steps by registering one shared listener on the step-detector sensor and adding one for
 * every event delivered, while an ongoing notification is shown. startStep drops any earlier
 * registration, resets the count to zero, registers again and posts the notification; stopStep
 * unregisters and cancels that notification but keeps the count, so getStepCount returns the last
 * total until the next start. The count is volatile so readers on other threads see the sensor
 * callback's updates.
 */
package com.zalrevio.plugin.mutils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

/**
 * 真实计步：监听计步传感器（每次检测事件记一步），计步期间显示常驻通知
 */
public class StepClient implements SensorEventListener {

    private static final String CHANNEL_ID = "mutils_step";
    /**
     * One id for posting and cancelling, so each start replaces the earlier notification and
     * stopStep removes it.
     */
    private static final int NOTIFICATION_ID = 1001;

    private static StepClient instance;

    private volatile int stepCount;

    /**
     * Created lazily under the class lock, so every caller shares one listener and one count.
     */
    public static synchronized StepClient getInstance() {
        if (instance == null) {
            instance = new StepClient();
        }
        return instance;
    }

    /**
     * 开始计步，步数从 0 开始
     */
    public void startStep(Context context, String notificationTitle, String notificationText) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Drops any earlier registration of this listener before the reset, so a restart counts
        // from zero.
        sensorManager.unregisterListener(this);
        stepCount = 0;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR),
                SensorManager.SENSOR_DELAY_NORMAL);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from API 26; older releases build without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Step", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setOngoing(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public int getStepCount() {
        return stepCount;
    }

    /**
     * 停止计步并移除通知
     */
    public void stopStep(Context context) {
        ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The event's values are ignored; only the number of events matters.
        stepCount++;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
