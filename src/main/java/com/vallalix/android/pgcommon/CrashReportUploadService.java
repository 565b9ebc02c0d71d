/*
 * Uploads crash report text files to a URL kept in the app's shared preferences, one file per
 * trigger. A trigger broadcast, or a connectivity change that reports a connection, runs
 * handleTrigger. It picks the matching file under files/Documents/crashes with the fewest failed
 * attempts and hands it to a background thread. That thread posts the file, deletes it on HTTP 200
 * and broadcasts a new trigger so the next file follows. Failures raise a per-path count in a
 * static map, and a file with three failures is no longer picked.
 */
package com.vallalix.android.pgcommon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class CrashReportUploadService extends BroadcastReceiver  {

	private static final String LOG_TAG = "CrashReportUploadService";
	public static final String ACTION_TRIGGER = "com.vallalix.android.TriggerCrashReportUploadService";

	/**
	 * Files whose failure count reaches this value are no longer picked. With 3, a file gets three
	 * upload attempts per process run, because the counts live only in memory.
	 */
	private static final int MAX_ERRORS = 3;
	/**
	 * Keyed by absolute file path. The receiver and the upload threads share it, so every access
	 * goes through the synchronized wrapper.
	 */
	private static final Map<String, Integer> errorCounts = Collections.synchronizedMap(new HashMap<String, Integer>());

	private static void log(String msgFormat, Object...args){
		PGLog.logf(LOG_TAG, msgFormat, args);
	}

	public static void triggerSelf() {
		// Relies on a context stored earlier by onReceive or by another ContextHolder.setContext
		// call.
		Context context = getContext();
		Intent service = new Intent(CrashReportUploadService.ACTION_TRIGGER);
		service.setClass(context, CrashReportUploadService.class);
		context.sendBroadcast(service);
	}

	public static Context getContext() {
    	return ContextHolder.getContext();
    }

	@Override
	public void onReceive(Context context, Intent intent) {

		// Stored first so that getContext has a context when getDestinationUrl runs here and when
		// triggerSelf runs later on an upload thread.
		ContextHolder.setContext(context);

		if (ACTION_TRIGGER.equals(intent.getAction())) {
			log("onReceive: %s / %s", context.getPackageName(), intent.getAction());
			handleTrigger();
		}
		else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

			// Only act when connectivity is available
			if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {

				log("onReceive: %s / %s", context.getPackageName(), intent.getAction());
				handleTrigger();
			}
		}
	}

	private String getDestinationUrl() {
		String ret = null;
		Context context = getContext();
		if (context != null) {
			// The preferences file is named after the package. A missing
			// CrashReporterDestinationURL entry gives null, and handleTrigger then does nothing.
			SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			if (preferences != null) {
				ret = preferences.getString("CrashReporterDestinationURL", null);
			}
		}

		return ret;
	}

	/**
	 * Triggered either by an ACTION_TRIGGER broadcast, or upon receiving a CONNECTIVITY_CHANGE broadcast intent.
	 */
	private void handleTrigger() {

		String destinationUrl = getDestinationUrl();
		if (destinationUrl != null) {
			Context context = getContext();

			File reportsDiskPath = new File(context.getFilesDir(), "Documents/crashes");
			if (reportsDiskPath.exists()) {

				// Crash files are named "Crash_[id].txt"
				// Only files matching this pattern are uploaded. Other files stay in place and are
				// logged on every trigger.
				final String matchFileName = "Crash_[-+_0-9A-Za-z]*[.]txt";

				File selectedFile = null;
				// Starts at -1 but is only compared once selectedFile is set, so the first
				// accepted file is always taken.
				int selectedFileCount = -1;
				FileFilter fileFilter = new FileFilter() {
					public boolean accept(File pathname) {
						boolean accepted = false;
						if (pathname.isFile()) {
							if (pathname.getName().matches(matchFileName)) {
								accepted = true;
							} else {
								log("Skipping file because name does not match regex (%s): %s", matchFileName, pathname.getAbsolutePath());
							}
						}
						return accepted;
					}
				};

				// Pick the file with the fewest failed upload attempts
				for (File errorFile : reportsDiskPath.listFiles(fileFilter)) {

					String errorFilePath = errorFile.getAbsolutePath();
					Integer errorCount = errorCounts.get(errorFilePath);
					if (errorCount == null) {
						errorCount = 0;
					}

					// Strict less-than keeps the first file in listing order on ties; for example,
					// counts a=2, b=0, c=0 select b.
					if (selectedFile == null || errorCount < selectedFileCount) {
						selectedFile = errorFile;
						selectedFileCount = errorCount;
					}
				}

				// If even the least-failed file has 3 failures, nothing starts, and the upload
				// chain stops until a later trigger.
				if (selectedFile != null && selectedFileCount < MAX_ERRORS) {
					startCrashFileUpload(selectedFile, destinationUrl);
				}
			}
		}
	}

	private boolean uploadCrashFile(File file, String destinationUrl) {

		boolean success = false;

		if (file != null && destinationUrl != null) {
			try {

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(destinationUrl);

				HttpEntity entity = new FileEntity(file, "text/plain; charset=utf-8");
				httpPost.setEntity(entity);

				HttpResponse response = httpClient.execute(httpPost);
				StatusLine statusLine = response.getStatusLine();

				// Only status 200 counts as success; any other code, including other 2xx codes, is
				// counted as a failed attempt.
				success = statusLine.getStatusCode() == HttpStatus.SC_OK;
				httpClient.getConnectionManager().shutdown();
			} catch (Throwable e) {
				log("Exception uploading crash report (%s): %s", file.getAbsolutePath(), e);
				success = false;
			}
		} else {
			log("Invalid args: file=%s destinationUrl=%s", file, destinationUrl);
			success = false;
		}

		return success;
	}

	private void startCrashFileUpload(final File file, final String destinationUrl) {

		Thread thread = new Thread("uploadCrashFileThread") {

			public void run() {

				// Only one crash file is uploaded at a time.
				synchronized (CrashReportUploadService.class) {

					if (file.exists()) {

						final String filePath = file.getAbsolutePath();

						log("Uploading crash report file: %s", filePath);
						boolean success = uploadCrashFile(file, destinationUrl);
						if (success) {

							if (file.delete()) {

								log("Successfully uploaded crash report file: %s", filePath);
								errorCounts.remove(filePath);

								// Starts the next round, so the remaining files upload one after
								// another until none are left or all that are left have hit the
								// limit.
								CrashReportUploadService.triggerSelf();
							} else {
								// Unlikely situation - failed to delete the file.  Block it by setting a high error count.
								log("ERROR: Failed to delete file after upload: %s", filePath);
								// A count of 1000 is far above MAX_ERRORS, so handleTrigger never
								// selects this path again in this process.
								errorCounts.put(filePath, 1000);
							}
						} else {
							log("Failed to upload crash report file: %s", filePath);
							// Holding the map's own lock makes the read, increment and put one
							// step, so concurrent failures for the same path are not lost.
							synchronized(errorCounts) {
								Integer errorCount = errorCounts.get(filePath);
								if (errorCount == null) {
									errorCount = 0;
								}
								errorCounts.put(filePath, ++errorCount);
							}
						}
					}
				}
			}
		};
		thread.start();
	}
}
