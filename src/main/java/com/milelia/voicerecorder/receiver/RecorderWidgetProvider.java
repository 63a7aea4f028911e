/*
 * Builds the home-screen widget views: an app icon that opens MainActivity and a record control
 * whose click starts or stops RecordService. Which button shows, with its message text, depends on
 * RecordService.isRecording at build time. onUpdate applies the same freshly built views to every
 * widget id it is given. Each build draws three new PendingIntent request codes from a counter
 * kept in preferences under pref_request_code and mirrored in a static field.
 */
package com.milelia.voicerecorder.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.MainActivity;
import com.milelia.voicerecorder.service.RecordService;
import com.milelia.voicerecorder.util.AppUtils;

public class RecorderWidgetProvider extends AppWidgetProvider {
    /**
     * Overwritten from preferences at the start of every build, so the stored value, not this
     * field, carries the counter between builds.
     */
    static int requestCode = 0;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {

            // Build the widget views
            RemoteViews remoteViews = buildRemoteViews(context);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

    }

    public static RemoteViews buildRemoteViews(Context context) {
        SharedPreferences prefs = AppUtils.getPreferences(context);
        // With nothing stored the counter starts at 10. The main intent gets 10+1=11, stop gets
        // 11+2=13 and start gets 12+3=15, and 13 is saved. The next build then uses 14, 16 and 18
        // and saves 16.
        requestCode = prefs.getInt("pref_request_code", 10);

        /* start MainActivity */
        Intent mainIntent = new Intent(context, MainActivity.class);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(
                context, requestCode++ + 1, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        /* create stop record service intent */
        Intent stopServiceIntent = new Intent(context, RecordService.class);
        stopServiceIntent.setAction("action_stop_record");
        PendingIntent stopServicePendingIntent
                = PendingIntent.getService(context, requestCode++ + 2, stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        /* create start record service intent */
        Intent startServiceIntent = new Intent(context, RecordService.class);
        startServiceIntent.setAction("action_start_record");
        PendingIntent startServicePendingIntent
                = PendingIntent.getService(context, requestCode ++ + 3, startServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.recorder_widget_provider_layout);
        remoteViews.setOnClickPendingIntent(R.id.ic_app, mainPendingIntent);

        // Attached before the branch, so the stop button has its click intent even while hidden.
        remoteViews.setOnClickPendingIntent(R.id.btn_stop_record, stopServicePendingIntent);

        // The flag is read once per build, and the widget keeps showing this state until
        // buildRemoteViews runs again.
        if (RecordService.isRecording) {
            remoteViews.setOnClickPendingIntent(R.id.btn_stop_record, stopServicePendingIntent);

            remoteViews.setViewVisibility(R.id.btn_start_record, View.GONE);
            remoteViews.setViewVisibility(R.id.btn_stop_record, View.VISIBLE);

            remoteViews.setTextViewText(R.id.text_message, context.getString(R.string.now_recording));
        } else {
            remoteViews.setOnClickPendingIntent(R.id.btn_start_record, startServicePendingIntent);

            remoteViews.setViewVisibility(R.id.btn_start_record, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.btn_stop_record, View.GONE);

            remoteViews.setTextViewText(R.id.text_message, context.getString(R.string.app_name));
        }
        // Saving the advanced counter lets the next build, even in a new process, continue past
        // the codes already used.
        prefs.edit().putInt("pref_request_code", requestCode).apply();
        return remoteViews;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

}
