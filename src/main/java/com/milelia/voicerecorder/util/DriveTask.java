package com.milelia.voicerecorder.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.CountDownLatch;

/**
 * Base for tasks that run runTask in the background once one of the client callbacks below has
 * fired. Subclasses override runTask, since doInBackground is final.
 */
public abstract class DriveTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private com.google.android.gms.common.api.g client;
	public DriveTask(Context context) {
		client = new com.google.android.gms.common.api.g.a_2(context).a(com.google.android.gms.drive.b.f)
				.a(com.google.android.gms.drive.b.b).a(com.google.android.gms.drive.b.c)
				.c();
	}
	protected abstract Result runTask(Params... params);
	@Override
	protected final Result doInBackground(Params... params) {
		AppLog.debug("TAG", "in background");
		Result result = null;
		// Released once the client is either connected or has failed to connect
		CountDownLatch latch = new CountDownLatch(1);
		// Both callbacks count down the same latch of 1. Whichever fires first releases the wait,
		// and later calls have no effect.
		client.a(new com.google.android.gms.common.api.g.b() {
			@Override
			public void a(Bundle bundle) {
				latch.countDown();
			}
			@Override
			public void a(int i) {}
		});
		client.a(new com.google.android.gms.common.api.g.c() {
			@Override
			public void a(ConnectionResult connectionResult) {
				latch.countDown();
			}
		});
		client.e();
		try {
			latch.await();
		} catch (InterruptedException e) {
			client.g();
			return result;
		}
		if (client.j()) {
			try {
				result = runTask(params);
			} finally {
				client.g();
			}
		}
		return result;
	}
	protected com.google.android.gms.common.api.g getClient() {
		return client;
	}
}
