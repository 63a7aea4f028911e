/*
 * Runs a subclass's Drive work on an AsyncTask background thread, but only after a GoogleApiClient
 * has connected. doInBackground registers connection callbacks, connects, and blocks on a latch
 * until the connection either succeeds or fails. If connected, it calls runTask and disconnects
 * afterwards; a failed or interrupted connection yields null.
 */
package com.milelia.voicerecorder.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.concurrent.CountDownLatch;

public abstract class DriveTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private GoogleApiClient client;
	public DriveTask(Context context) {
		client = new GoogleApiClient.Builder(context).addApi(Drive.API)
				.addScope(Drive.SCOPE_FILE).addScope(Drive.SCOPE_APPFOLDER)
				.build();
	}
	/**
	 * Runs on the background thread while getClient() is connected, and its return value becomes
	 * the task's result.
	 */
	protected abstract Result runTask(Params... params);
	@Override
	protected final Result doInBackground(Params... params) {
		AppLog.debug("TAG", "in background");
		Result result = null;
		// Released once the client is either connected or has failed to connect
		CountDownLatch latch = new CountDownLatch(1);
		client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle bundle) {
				latch.countDown();
			}
			@Override
			public void onConnectionSuspended(int i) {}
		});
		client.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				latch.countDown();
			}
		});
		client.connect();
		try {
			latch.await();
		} catch (InterruptedException e) {
			client.disconnect();
			return result;
		}
		// A failed connection skips runTask and leaves result null. The finally block disconnects
		// even if runTask throws.
		if (client.isConnected()) {
			try {
				result = runTask(params);
			} finally {
				client.disconnect();
			}
		}
		return result;
	}
	protected GoogleApiClient getClient() {
		return client;
	}
}
