package com.obrifen.xylophone.apicall;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's running API call tasks, so that they can be cancelled together.
 */
public class ApiCallManager {

	private final List<AsyncTask<?, ?, ?>> mTasks = new ArrayList<AsyncTask<?, ?, ?>>();

	/** Cancels every task held and forgets them. */
	public void cancelAllTasks() {
		for (AsyncTask<?, ?, ?> task : mTasks) {
			task.cancel(true);
		}
		mTasks.clear();
	}
}
