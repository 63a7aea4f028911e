/*
 * Schedules a one-shot wake-up alarm. When it fires, it starts RecordService with
 * action_start_record and blanks the saved timer preference. setAlarm and cancelAlarm build equal
 * PendingIntents (same receiver, request code 0, no flags), so cancelAlarm can find the alarm that
 * setAlarm registered.
 */
package com.milelia.voicerecorder.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.milelia.voicerecorder.service.RecordService;
import com.milelia.voicerecorder.util.AppUtils;

public class Alarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // start recording service
        Intent iService = new Intent(context, RecordService.class);
        iService.setAction("action_start_record");
        context.startService(iService);

        // clear alarm time
        AppUtils.getPreferences(context).edit().putString("com.bsoft.keys.TIMER", "").apply();
    }


    public static void setAlarm(Context context, long time) {
        Intent iAlarm = new Intent(context, Alarm.class);
        // The PendingIntent is equal on every call, so a new setAlarm replaces any alarm already
        // set instead of adding a second one.
        PendingIntent piAlarm = PendingIntent.getBroadcast(context, 0, iAlarm, 0);
        AlarmManager alarmManager =
                (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP reads time as wall-clock milliseconds and wakes the device to deliver the
        // broadcast.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, piAlarm);
    }

    public static void cancelAlarm(Context context) {
        Intent iAlarm = new Intent(context, Alarm.class);
        PendingIntent piAlarm = PendingIntent.getBroadcast(context, 0, iAlarm, 0);

        AlarmManager alarmManager =
                (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(piAlarm);
    }
}
