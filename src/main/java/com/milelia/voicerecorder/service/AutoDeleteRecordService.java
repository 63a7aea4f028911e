/*
 * Runs the expired-record cleanup on the IntentService worker thread. Every incoming intent,
 * whatever it holds, triggers one deleteExpiredRecords pass on the shared RecordDatabase instance.
 */
package com.milelia.voicerecorder.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.milelia.voicerecorder.util.AppLog;
import com.milelia.voicerecorder.util.RecordDatabase;

public class AutoDeleteRecordService extends IntentService {

    public AutoDeleteRecordService() {
        // The name given here labels the IntentService worker thread.
        super(AutoDeleteRecordService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        AppLog.debug("onHandleIntent");
        RecordDatabase.getInstance(getApplicationContext()).deleteExpiredRecords(getApplicationContext());
    }
}
