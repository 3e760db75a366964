/*
 * Stand-in for the print service that PrintService binds: the real one is a driver that commands
 * printers, which are devices, so it is not rebuilt. This one answers PrintService's Messenger
 * protocol for one stand-in printer, computing each answer from the request it got. The pages of
 * a job are the files of its file-list, each taking PAGE_TIME ms of looper time.
 */
package com.android.wfds.printservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Each request arrives as an Intent in Message.obj on the main looper, is logged with its extras,
 * and is dispatched by its action, with answers going back to msg.replyTo. A print job is stored
 * in mJobs under its handle and walks its files one page at a time. startPage sends a page-start
 * status, then posts a Runnable tokened by the job that sends page-end and starts the next page,
 * so endJob can drop pending pages with removeCallbacksAndMessages. Printer status goes to every
 * registered receiver, but only for monitored addresses, and reads running while any job in mJobs
 * has that address.
 */
public class WPrintService extends Service {
	private static final String TAG = "WPrintService";
	private static final String ACTION = "org.androidprinting.intent.";
	public static final int PAGE_TIME = 5000;

	private static class Job {
		String address;
		String handle;
		String[] files;
		Messenger replyTo;
		int page = 0;
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper(), this::handleRequest);
	private final Messenger mMessenger = new Messenger(mHandler);
	private final ArrayList<Messenger> mStatusReceivers = new ArrayList<Messenger>();
	private final HashSet<String> mMonitoredPrinters = new HashSet<String>();
	private final HashMap<String, Job> mJobs = new HashMap<String, Job>();

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	private boolean handleRequest(Message msg) {
		Intent request = (Intent) msg.obj;
		String action = request.getAction();
		Bundle extras = request.getExtras() != null ? request.getExtras() : new Bundle();
		StringBuilder log = new StringBuilder("request " + action);
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			log.append(", ").append(key).append('=')
					.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
		}
		Log.d(TAG, log.toString());

		String address = extras.getString("printer-address");
		if ((ACTION + "ACTION_REGISTER_STATUS_RECEIVER").equals(action)) {
			if (!mStatusReceivers.contains(msg.replyTo)) {
				mStatusReceivers.add(msg.replyTo);
			}
		} else if ((ACTION + "ACTION_UNREGISTER_STATUS_RECEIVER").equals(action)) {
			mStatusReceivers.remove(msg.replyTo);
		} else if ((ACTION + "ACTION_GET_PRINT_OPTIONS").equals(action)) {
			send(msg.replyTo, capabilities(request));
		} else if ((ACTION + "ACTION_START_MONITORING_PRINTER_STATUS").equals(action)) {
			mMonitoredPrinters.add(address);
			reportPrinterStatus(address);
		} else if ((ACTION + "ACTION_STOP_MONITORING_PRINTER_STATUS").equals(action)) {
			mMonitoredPrinters.remove(address);
		} else if ((ACTION + "ACTION_PRINT").equals(action)) {
			Job job = new Job();
			job.address = address;
			job.handle = extras.getString("print-job-handle");
			String[] files = extras.getStringArray("file-list");
			job.files = files != null ? files : new String[0];
			job.replyTo = msg.replyTo;
			mJobs.put(job.handle, job);
			send(job.replyTo, answer(ACTION + "ACTION_RETURN_PRINT_STARTED", request));
			reportPrinterStatus(address);
			startPage(job);
		} else if ((ACTION + "ACTION_CANCEL_PRINT_JOB").equals(action)) {
			Job job = mJobs.get(extras.getString("print-job-handle"));
			if (job != null) {
				send(msg.replyTo, answer(ACTION + "ACTION_RETURN_CANCEL_JOB", request));
				endJob(job, "job-cancelled");
			} else {
				send(msg.replyTo, answer(ACTION + "ACTION_RETURN_PRINT_ERROR", request));
			}
		}
		return true;
	}

	/** The stand-in printer's options: what it offers does not depend on the address asked. */
	private Intent capabilities(Intent request) {
		Intent answer = answer(ACTION + "ACTION_RETURN_PRINT_CAPABILITIES", request);
		answer.putStringArrayListExtra("media-size-name", list("iso_a4_210x297mm", "na_letter_8.5x11in",
				"na_index-4x6_4x6in", "na_5x7_5x7in"));
		answer.putStringArrayListExtra("media-source", list("auto", "main", "photo"));
		answer.putStringArrayListExtra("media-type", list("auto", "photographic-glossy", "stationery"));
		answer.putStringArrayListExtra("print-quality", list("draft", "normal", "high"));
		answer.putStringArrayListExtra("sides", list("one-sided", "two-sided-long-edge", "two-sided-short-edge"));
		answer.putExtra("full-bleed-supported", true);
		answer.putStringArrayListExtra("print-color-mode", list("monochrome", "color"));
		answer.putExtra("printer-name", request.getBooleanExtra("print-to-file", false)
				? "file" : request.getStringExtra("printer-address"));
		answer.putExtra("printer-make-model", "Stand-in printer");
		answer.putExtra("print-resolution", 300);
		answer.putExtra("printable-pixel-width", 2480);
		answer.putExtra("printable-pixel-height", 3508);
		answer.putStringArrayListExtra("mime-types", list("image/jpeg", "image/png"));
		answer.putExtra("is-supported", true);
		return answer;
	}

	/** Page starts, or the job ends once its pages are done or a file can't be read. */
	private void startPage(final Job job) {
		job.page++;
		if (job.page > job.files.length) {
			endJob(job, "job-success");
		} else if (!new File(job.files[job.page - 1]).canRead()) {
			endJob(job, "job-corrupt");
		} else {
			send(job.replyTo, pageStatus(job, true));
			mHandler.postAtTime(new Runnable() {
				public void run() {
					send(job.replyTo, pageStatus(job, false));
					startPage(job);
				}
			}, job, SystemClock.uptimeMillis() + PAGE_TIME);
		}
	}

	private void endJob(Job job, String result) {
		mHandler.removeCallbacksAndMessages(job);
		mJobs.remove(job.handle);
		Intent done = jobStatus(job);
		done.putExtra("print-job-done-result", result);
		send(job.replyTo, done);
		reportPrinterStatus(job.address);
	}

	private Intent pageStatus(Job job, boolean pageStart) {
		Intent status = jobStatus(job);
		status.putExtra("status-page-info", true);
		status.putExtra("page-start-info", pageStart);
		status.putExtra("total-pages", job.files.length);
		status.putExtra("current-page", job.page);
		return status;
	}

	private Intent jobStatus(Job job) {
		Intent status = new Intent(ACTION + "ACTION_RETURN_PRINT_JOB_STATUS");
		status.putExtra("request-action", ACTION + "ACTION_PRINT");
		status.putExtra("printer-address", job.address);
		status.putExtra("print-job-handle", job.handle);
		return status;
	}

	/** Tells each status receiver whether a monitored printer runs a job or is idle. */
	private void reportPrinterStatus(String address) {
		if (!mMonitoredPrinters.contains(address)) {
			return;
		}
		boolean running = false;
		for (Job job : mJobs.values()) {
			running |= address.equals(job.address);
		}
		Intent status = new Intent(ACTION + "ACTION_RETURN_GET_PRINTER_STATUS");
		status.putExtra("request-action", ACTION + "ACTION_START_MONITORING_PRINTER_STATUS");
		status.putExtra("printer-address", address);
		status.putExtra("printer-status", running ? "print-state-running" : "print-state-idle");
		for (Messenger receiver : mStatusReceivers) {
			send(receiver, status);
		}
	}

	private static Intent answer(String action, Intent request) {
		Intent answer = new Intent(action);
		answer.putExtra("request-action", request.getAction());
		for (String key : new String[] { "printer-address", "print-job-handle" }) {
			if (request.hasExtra(key)) {
				answer.putExtra(key, request.getStringExtra(key));
			}
		}
		return answer;
	}

	private static ArrayList<String> list(String... values) {
		return new ArrayList<String>(Arrays.asList(values));
	}

	private static void send(Messenger to, Intent answer) {
		try {
			to.send(Message.obtain(null, 0, answer));
		} catch (RemoteException e) {
			Log.e(TAG, "could not answer " + answer.getAction(), e);
		}
	}
}
