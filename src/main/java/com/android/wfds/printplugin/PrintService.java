/*
 * Bridges a binder print interface for client apps to a separately bound print service reached
 * only through a Messenger. A client first calls createPrinterInstance to get an integer handle
 * for a printer address, then asks for capabilities or status, or submits and cancels jobs. Each
 * request goes out as an Intent inside a Message whose replyTo is this service's callback
 * messenger. Replies arrive on PrintServiceCallbackHandler, which updates the shared PrinterInfo
 * and PrintCallbackData records and forwards results to client callbacks. Several binder methods
 * block by polling fields that the handler later sets. onBind also starts the service so it
 * outlives unbinding, and a delayed QuitRunnable stops it once no client is bound and no job is
 * tracked.
 */
package com.android.wfds.printplugin;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.android.sec.wfds.printplugin.R;
import com.android.wfds.printservice.WPrintService;
import com.sec.android.app.mobileprint.service.Capabilities;
import com.sec.android.app.mobileprint.service.ICapabilitiesCallback;
import com.sec.android.app.mobileprint.service.IPrintCallback;
import com.sec.android.app.mobileprint.service.IPrintService;
import com.sec.android.app.mobileprint.service.PaperSizeList;
import com.sec.android.app.mobileprint.service.PaperTypeList;
import com.sec.android.app.mobileprint.service.PrintSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class PrintService extends Service {
	// private enum
	private enum WPrintRequestStatus {
		REQUEST_STATE_NONE,
		REQUEST_STATE_PENDING,
		REQUEST_STATE_FAILED,
		REQUEST_STATE_OK
	}

	// private constants
	private static final String VENDOR_NAME = "WFDS";
	/**
	 * Action of the locally generated progress ticks; it is only compared against in handleMessage
	 * and is never sent to the bound service.
	 */
	private static final String FAKE_PROGRESS = PrintService.class
			.getPackage() + ".FAKE_PROGRESS";
	/**
	 * Fake-progress messages use what = MESSAGE_ID_BASE + job id, so one job's ticks can be
	 * removed without touching others; for example job 3 uses 0x10003.
	 */
	private static final int MESSAGE_ID_BASE = 0x10000;
	/**
	 * Milliseconds between fake progress ticks.
	 */
	private static final int PROGRESS_DELAY = 1666;
	/**
	 * Milliseconds the service waits, once idle and unbound, before trying stopSelfResult.
	 */
	private static final int QUIT_DELAY = 20000;
	/**
	 * Milliseconds a job may stay reported as blocked before PrintCancelRunnable cancels it (three
	 * minutes).
	 */
	private static final int JOB_BLOCKED_CANCEL_TIMEOUT = 180000;

	// private members
	private AtomicInteger atomicHandle = new AtomicInteger(0);

	/**
	 * Incremented before use, so the first job id is 1; print returns 0 or -1 for failure, so a
	 * positive id always means a job was registered.
	 */
	private AtomicInteger atomicJobId = new AtomicInteger(0);

	/**
	 * Handle to printer address; kept as the inverse of mHashMapPrinterToInfo, with both filled
	 * together in makeHandle and emptied together in cleanupPrinterInstance.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, String> mHashMapHandleToAddress = new HashMap<Integer, String>();

	/**
	 * Address to printer record; makeHandle looks up here first, so asking again for a known
	 * address returns its existing handle.
	 */
	private HashMap<String, PrinterInfo> mHashMapPrinterToInfo = new HashMap<String, PrinterInfo>();

	/**
	 * Job id string to per-job state. Binder threads insert and look up while the handler thread
	 * removes, hence the concurrent map; its emptiness decides whether the service may queue its
	 * own stop.
	 */
	private ConcurrentHashMap<String, PrintCallbackData> mHashMapJobIdToStatusCallback = new ConcurrentHashMap<String, PrintCallbackData>();

	/**
	 * Paper size names from resources; a name's index in this list is the paper-size number
	 * exchanged with clients through Capabilities and PrintSettings.
	 */
	private ArrayList<String> mReferencePaperSizeList = null;

	/**
	 * Paper type names; as with sizes, the list index is the number clients use.
	 */
	private ArrayList<String> mReferencePaperTypeList = null;

	/**
	 * Wraps mPrintServiceCallbackHandler and is set as replyTo on every outgoing Message, so all
	 * replies land in that handler.
	 */
	private Messenger mPrintServiceCallbackMessenger = null;

	/**
	 * Messenger to the bound print service; null until onServiceConnected and again after
	 * disconnect or onDestroy.
	 */
	private Messenger mPrintServiceMessenger = null;

	private PrintServiceCallbackHandler mPrintServiceCallbackHandler = null;

	/**
	 * Most recent startId, handed to QuitRunnable so stopSelfResult only succeeds if no newer
	 * start command arrived after the quit was queued.
	 */
	private int mStartID = 0;

	/**
	 * The single pending quit runnable, or null when none is queued.
	 */
	private Runnable mQuitRunnable = null;

	/**
	 * True between onBind or onRebind and onUnbind; removeJobEntry reads it to decide whether to
	 * queue a quit.
	 */
	private boolean mBound = false;

	/**
	 * Synchronized on the service, the same lock as queueQuitRequest and makeHandle. Almost every
	 * binder entry calls it, so any client activity cancels a pending stop.
	 */
	private synchronized void removeQuitRequest() {
		if (mQuitRunnable != null) {
			mPrintServiceCallbackHandler.removeCallbacks(mQuitRunnable);
			mQuitRunnable = null;
		}
	}

	/**
	 * Cancels any earlier quit first, so at most one timer exists and the 20 second delay counts
	 * from the latest call.
	 */
	private synchronized void queueQuitRequest() {
		removeQuitRequest();
		Log.d(TAG, "queueing quit request");
		mQuitRunnable = new QuitRunnable(this, mStartID);
		mPrintServiceCallbackHandler.postDelayed(mQuitRunnable,
				QUIT_DELAY);
	}

	// Service override
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate()");

		// Empty resource entries are skipped, so client index i is the i-th non-empty entry in
		// resource order.
		String[] paperSizeArray = getResources().getStringArray(
				R.array.supported_paper_sizes);
		mReferencePaperSizeList = new ArrayList<String>();
		for (String entry : paperSizeArray) {
			if (!TextUtils.isEmpty(entry)) {
				mReferencePaperSizeList.add(entry);
			}
		}

		// Fixed order: index 0 is "auto" and index 1 is "photographic-glossy", matching the names
		// built in getReferencePaperTypeList.
		mReferencePaperTypeList = new ArrayList<String>();

		mReferencePaperTypeList.add("auto");
		mReferencePaperTypeList.add("photographic-glossy");

		// Created in onCreate, which runs on the main thread, so every reply and timer runnable
		// runs on the main looper.
		mPrintServiceCallbackHandler = new PrintServiceCallbackHandler(this);

		mPrintServiceCallbackMessenger = new Messenger(
				mPrintServiceCallbackHandler);

		// Binding starts at creation. Binder calls that arrive before the connection exists wait
		// for it in checkService.
		Intent bindIntent = new Intent(
				"org.androidprinting.intent.ACTION_GET_PRINT_SERVICE", null, this,
				WPrintService.class);

		bindService(bindIntent, mPrintServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// startService makes the service started as well as bound, so it keeps running after the
		// last client unbinds until QuitRunnable calls stopSelfResult.
		Log.d(TAG, "onBind()");
		removeQuitRequest();
		mBound = true;
		startService(new Intent(this, PrintService.class));
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		// onUnbind returns true, so later binds arrive here rather than in onBind; the service is
		// already started by then.
		Log.d(TAG, "onRebind()");
		removeQuitRequest();
		mBound = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new start command cancels any pending quit and records the newer startId.
		removeQuitRequest();
		Log.d(TAG, "onStart(): " + startId);
		int result = super.onStartCommand(intent, flags, startId);
		mStartID = startId;
		return result;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind()");
		mBound = false;
		// Quitting is deferred while any print job is still tracked. removeJobEntry queues the
		// quit once the last job ends, unless a client has bound again by then.
		if (mHashMapJobIdToStatusCallback.isEmpty()) {
			queueQuitRequest();
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// Order matters: the status receiver is unregistered and every printer's monitoring
		// stopped while mPrintServiceMessenger is still set; only then is it cleared and the
		// service unbound. With no connection, the sends are simply skipped.
		super.onDestroy();
		Intent request = new Intent(
				"org.androidprinting.intent.ACTION_UNREGISTER_STATUS_RECEIVER");

		Message message = Message.obtain(null, 0, request);
		message.replyTo = mPrintServiceCallbackMessenger;
		try {
			if (mPrintServiceMessenger != null) {
				mPrintServiceMessenger.send(message);
			}

		} catch (RemoteException e) {
		}

		cleanupPrinterInstances();
		mPrintServiceMessenger = null;
		unbindService(mPrintServiceConnection);
		Log.d(TAG, "onDestroy()");
	}

	/**
	 * Drops the handle from both maps and releases anyone waiting on this printer: queued
	 * capability callbacks get null and the list is cleared, which ends getCapabilities polling,
	 * and status becomes 0, which ends getPrinterStatus polling. It then asks the bound service to
	 * stop monitoring the address. Unknown handles do nothing.
	 */
	private void cleanupPrinterInstance(Integer handle) {
		final String address = mHashMapHandleToAddress.remove(handle);
		if (!TextUtils.isEmpty(address)) {
			final PrinterInfo pi = mHashMapPrinterToInfo.remove(address);
			if (pi != null) {
				synchronized (pi) {
					pi.status = 0;
					for (ICapabilitiesCallback callback : pi.capaCallbacks) {
						try {
							callback.responseCapabilities(handle, null);
						} catch (RemoteException e) {
						}
					}
					pi.capaCallbacks.clear();
				}
			}
			Intent request = new Intent(
					"org.androidprinting.intent.ACTION_STOP_MONITORING_PRINTER_STATUS");
			request.putExtra("printer-address", address);
			Message message = Message.obtain(null, 0, request);
			message.replyTo = mPrintServiceCallbackMessenger;
			try {
				if (mPrintServiceMessenger != null) {
					mPrintServiceMessenger.send(message);
				}
			} catch (RemoteException e) {
			}
		}
	}

	private void cleanupPrinterInstances() {
		// Keys are copied first because cleanupPrinterInstance removes from
		// mHashMapHandleToAddress during the loop; iterating the live key set would throw
		// ConcurrentModificationException.
		ArrayList<Integer> list = new ArrayList<Integer>(
				mHashMapHandleToAddress.keySet());
		for (Integer entry : list) {
			cleanupPrinterInstance(entry);
		}
		mHashMapHandleToAddress.clear();
		mHashMapPrinterToInfo.clear();
	}

	/**
	 * Called once a job's final result is delivered, or its send fails. Removing the last job
	 * while no client is bound queues the quit that onUnbind deferred.
	 */
	private void removeJobEntry(String jobID) {
		mHashMapJobIdToStatusCallback.remove(jobID);
		if (mHashMapJobIdToStatusCallback.isEmpty() && !mBound) {
			queueQuitRequest();
		}
	}

	/**
	 * Synchronized so two concurrent calls for one address cannot create two records. A known
	 * address returns its existing handle with no new requests. A new address gets the next
	 * counter value, for example handle 1, then 2 for another address, while a repeat of the first
	 * still returns 1. It is stored in both maps, the print-to-file preferences are seeded, and
	 * capability and status-monitoring requests are sent.
	 */
	private synchronized int makeHandle(String address) {
		int handle;
		PrinterInfo pi = mHashMapPrinterToInfo.get(address);
		if (pi != null) {
			handle = pi.handle;
		} else {
			pi = new PrinterInfo(atomicHandle.incrementAndGet(), address);
			mHashMapHandleToAddress.put(pi.handle, pi.address);
			mHashMapPrinterToInfo.put(pi.address, pi);

			boolean printToFile;
			String printToFile_filename;

			final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

			// Only the boolean key's presence is checked; when it is absent, both preferences are
			// written with their defaults (false, and external storage plus the default filename
			// resource).
			final boolean hasKey = sharedPrefs.contains(getResources().
					getString(R.string.setting__print_to_file));

			// pre-populate the preferences if they are not stored yet
			printToFile = sharedPrefs.getBoolean(
					getResources().getString(R.string.setting__print_to_file), 
					false);
			printToFile_filename = sharedPrefs.getString(
					getResources().getString(R.string.setting__print_to_file_filename), 
					Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.default_print_to_file_filename));
			if (!hasKey) {
				final SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean(getResources().getString(R.string.setting__print_to_file),
						printToFile);
				editor.putString(getResources().getString(R.string.setting__print_to_file_filename), 
						printToFile_filename);
				editor.commit();
			}
			Intent capabilitiesIntent = new Intent("org.androidprinting.intent.ACTION_GET_PRINT_OPTIONS");
			capabilitiesIntent.putExtra("printer-address", pi.address);
			capabilitiesIntent.putExtra("print-to-file", printToFile);

			Message msg = Message.obtain(null, 0, capabilitiesIntent);
			msg.replyTo = mPrintServiceCallbackMessenger;
			try {
				// Marked PENDING before sending so getCapabilities queues callbacks until the
				// reply; a failed send marks FAILED so later callers get null at once.
				pi.capsRequest = WPrintRequestStatus.REQUEST_STATE_PENDING;
				mPrintServiceMessenger.send(msg);
			} catch (RemoteException e) {
				pi.capsRequest = WPrintRequestStatus.REQUEST_STATE_FAILED;
				e.printStackTrace();
			}

			Intent monitorStatus = new Intent("org.androidprinting.intent.ACTION_START_MONITORING_PRINTER_STATUS");
			monitorStatus.putExtra("printer-address", pi.address);
			msg = Message.obtain(null, 0, monitorStatus);
			msg.replyTo = mPrintServiceCallbackMessenger;
			try {
				mPrintServiceMessenger.send(msg);
			} catch (RemoteException e) {
				// Status starts at -1 and getPrinterStatus waits while it is negative; setting 0
				// on a failed send keeps those callers from waiting for a reply that will never
				// come.
				pi.status = 0;
				e.printStackTrace();
			}
			handle = pi.handle;
		}
		return handle;
	}

	// private classes

	private static class PrintCallbackData {
		/**
		 * Set once the start notifications (codes 1 and 2) are sent; before that, page info only
		 * updates the counters below.
		 */
		public boolean mStartJobSent = false;
		public int mPageTotal = 0;
		public int mCurrentPage = 0;
		/**
		 * Lets the final "job-cancelled" result be reported as 7/8 for a timer cancel instead of
		 * 6/0 for a client cancel.
		 */
		public boolean mCancelledByBlockedTimer = false;
		/**
		 * Pending blocked-job timer, or null; the handler starts it on "print-job-blocked" and
		 * removes it on any other status.
		 */
		public PrintCancelRunnable mCancelRunnable = null;
		/**
		 * Volatile because cancel() polls it from a binder thread without the lock, while the
		 * handler and timer change it under the instance lock.
		 */
		public volatile WPrintRequestStatus mCancelStatus = WPrintRequestStatus.REQUEST_STATE_NONE;
		public final IPrintCallback mCallback;
		public final PrinterInfo mInfo;
		public PrintCallbackData(IPrintCallback cb, PrinterInfo info) {
			mCallback = cb;
			mInfo = info;
		}
	}

	/**
	 * Holds the service weakly so a queued quit does not keep it reachable. stopSelfResult only
	 * stops the service when the stored startId is still the latest; only then are the printer
	 * instances released.
	 */
	private static class QuitRunnable implements Runnable {
		private final WeakReference<PrintService> mContextRef;
		private final int mStartID;

		public QuitRunnable(PrintService context, int startID) {
			mContextRef = new WeakReference<PrintService>(context);
			mStartID = startID;
		}

		@Override
		public void run() {
			PrintService context = mContextRef.get();
			Log.d(TAG, "requesting to stop service");
			if(context.stopSelfResult(mStartID)) {
				Log.d(TAG, "stop tracking printer status");
				context.cleanupPrinterInstances();
			}
		}
	}

	/**
	 * Posted when a job is reported blocked. Under the job's lock it clears its own reference and,
	 * only if no cancel has started, marks the job as cancelled by the timer and sends a cancel
	 * request, falling back to FAILED if the send throws. If either weak reference is gone, it
	 * returns without doing anything.
	 */
	private static class PrintCancelRunnable implements Runnable {
		private final WeakReference<PrintService> mServiceRef;
		private final String mJobID;
		private final WeakReference<PrintCallbackData> mPCDRef;

		public PrintCancelRunnable(PrintService service, String jobID, PrintCallbackData pcd) {
			mServiceRef = new WeakReference<PrintService>(service);
			mJobID = jobID;
			mPCDRef = new WeakReference<PrintCallbackData>(pcd);
		}

		@Override
		public void run() {
			Log.d(TAG, "job blocked timer expired");
			PrintService service = mServiceRef.get();
			PrintCallbackData pcd = mPCDRef.get();
			if ((service == null) || (pcd == null)) {
				Log.d(TAG, "job blocked timer expired, WTF");
				return;
			}

			synchronized (pcd) {
				pcd.mCancelRunnable = null;
				if (pcd.mCancelStatus == WPrintRequestStatus.REQUEST_STATE_NONE) {
					Log.d(TAG, "job blocked timer expired, cancelling job");
					// send that we are cancelling
					pcd.mCancelledByBlockedTimer = true;
					// request the service to cancel
					Intent cancelRequest = new Intent(
							"org.androidprinting.intent.ACTION_CANCEL_PRINT_JOB");

					cancelRequest.putExtra("print-job-handle", mJobID);
					pcd.mCancelStatus = WPrintRequestStatus.REQUEST_STATE_PENDING;
					try {
						Message msg = Message.obtain(null, 0, cancelRequest);
						msg.replyTo = service.mPrintServiceCallbackMessenger;
						service.mPrintServiceMessenger.send(msg);
					} catch (RemoteException e) {
						pcd.mCancelStatus = WPrintRequestStatus.REQUEST_STATE_FAILED;
					}
				} else {
					// job already cancelled
					Log.d(TAG, "job blocked timer expired, job already cancelled");
				}
			}
		}
	}

	// Inner classes

	private static class PrintServiceCallbackHandler extends Handler{
		private static final String TAG = "PrintServiceCallbackHandler";
		/**
		 * Held weakly so pending messages do not keep the service reachable.
		 */
		private final WeakReference<PrintService> mContextRef;
		public PrintServiceCallbackHandler(PrintService context) {
			mContextRef = new WeakReference<PrintService>(context);
		}
		
		/**
		 * Removes every queued tick for the job, since all of them share the same what value.
		 */
		public void stopFakeProgress(int jobID) {
			removeMessages(MESSAGE_ID_BASE + jobID);
		}
		
		/**
		 * First tick fires after PROGRESS_DELAY with arg1 = 1 (the value to report) and arg2 = 1
		 * (the next value).
		 */
		public void startFakeProgress(int jobID) {
			Intent progressIntent = new Intent(FAKE_PROGRESS);
			progressIntent.putExtra("print-job-handle", String.valueOf(jobID));
			sendMessageDelayed(obtainMessage(MESSAGE_ID_BASE + jobID, 1, 1, progressIntent), PROGRESS_DELAY);
		}

		/**
		 * Each tick reports arg1 and schedules (arg2, arg1 + arg2) while arg2 is below 100, giving
		 * a Fibonacci sequence. Tracing it: (1,1)→(1,2)→(2,3)→(3,5)→…→(55,89)→(89,144), so the
		 * values reported are 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, and the tick that reports 89
		 * schedules nothing more.
		 */
		public void updateFakeProgress(Message msg) {
			if (msg.arg2 < 100) {
				Message newMessage = obtainMessage(msg.what);
				newMessage.arg1 = msg.arg2;
				newMessage.arg2 = msg.arg1 + msg.arg2;
				newMessage.obj = msg.obj;
				sendMessageDelayed(newMessage, PROGRESS_DELAY);
			}

		}
		@Override
		public void handleMessage(Message msg) {
			// Every reply is an Intent. The job record and printer record are looked up from the
			// common extras first, then dispatched by action; either may be null and each branch
			// checks the one it needs.
			PrintService context = mContextRef.get();
			PrintCallbackData pcd = null;
			Integer intJobId = null;
			PrinterInfo pi = null;
			
			Log.d(TAG, "PrintServiceCallbackHandler.handleMessage");
			if (msg.obj instanceof Intent) {
				Intent intent = (Intent) msg.obj;
				String action = intent.getAction();
				Bundle extras = intent.getExtras();
				String requestAction = extras.getString("request-action");

				Log.d(TAG, "Action = " + action);
				Log.d(TAG, "requestAction = " + requestAction);

				String jobId = extras.getString("print-job-handle");
				try {
					// A non-numeric job id leaves pcd null, so no job branch acts on it.
					if (!TextUtils.isEmpty(jobId)) {
						pcd = context.mHashMapJobIdToStatusCallback.get(jobId);
						intJobId = Integer.valueOf(jobId);
					}
				} catch (NumberFormatException e) {
					pcd = null;
				}
				String address = extras.getString("printer-address");				
				if (!TextUtils.isEmpty(address)) {
					pi = context.mHashMapPrinterToInfo.get(address);
				}

				// Ticks only report and reschedule while the job is still tracked; once
				// removeJobEntry drops it, the chain ends by itself.
				if (action.equals(FAKE_PROGRESS)) {
					if ((pcd != null) &&
							(msg.arg1 >= 0) &&
							(msg.arg1 <= 100)) {
						try {
							pcd.mCallback.responsePrint(intJobId, 3, msg.arg1);
						} catch (RemoteException e) {}
						updateFakeProgress(msg);
					}
				} else if (action.equals("org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_STATUS")) {
					if (pi != null) {
						// Starts at 0, which is kept when "printer-status" is empty. Otherwise the
						// state sets a base value and flags errors or warnings, and blocked
						// reasons can replace it. Example: running with reasons ["", "jam"] gives
						// base 2, then jam gives 4. Idle with ["marker-ink-almost-empty"] keeps
						// the warning flag from the reason scan, so 1 becomes 3.
						int statusValue = 0;
						String printerStatus = extras.getString("printer-status");
						if (!TextUtils.isEmpty(printerStatus)) {
							boolean hasErrors = false;
							boolean hasWarnings = false;
							String[] blockedReasons = null;

							// get blocked reasons as necessary
							if (extras.containsKey("print-job-blocked-info")) {
								blockedReasons = extras.getStringArray("print-job-blocked-info");
							}
							// An array holding only empty strings is treated as having no reasons
							// at all.
							if (blockedReasons != null) {
								for (int i = 0; i < blockedReasons.length; i++) {
									hasWarnings |= !TextUtils.isEmpty(blockedReasons[i]); 
								}
								if (!hasWarnings) {
									blockedReasons = null;
								}
							}
							// get high-level error status
							if (printerStatus.equals("print-state-blocked")) {
								hasErrors = true;
								statusValue = 4;
							} else if (printerStatus.equals("print-state-running")) {
								hasWarnings = (blockedReasons != null);
								statusValue = 2;
							} else if (printerStatus.equals("print-state-idle")) {
								statusValue = 1;
							} else if (printerStatus.equals("print-state-unknown")) {
								hasWarnings = true;
								statusValue = 0;
							}
							if (hasErrors || hasWarnings) {
								if (blockedReasons != null) {
									boolean coverOpen = false;
									boolean jammed = false;
									boolean inkAlmostEmpty = false;
									boolean tonerAlmostEmpty = false;
									boolean inkEmpty = false;
									boolean tonerEmpty = false;
									boolean inputMediaEmpty = false;
									boolean serviceRequest = false;
									int numUnknowns = 0;

									for (int i = 0; i < blockedReasons.length; i++) {
										if (!TextUtils.isEmpty(blockedReasons[i])) {
											if (blockedReasons[i].equals("cover-open")) {
												coverOpen = true;
											} else if (blockedReasons[i].equals("jam")) {
												jammed = true;
											} else if (blockedReasons[i].equals("marker-ink-almost-empty")) {
												inkAlmostEmpty = true;
											} else if (blockedReasons[i].equals("marker-toner-almost-empty")) {
												tonerAlmostEmpty = true;
											} else if (blockedReasons[i].equals("marker-ink-empty")) {
												inkEmpty = true;
											} else if (blockedReasons[i].equals("marker-toner-empty")) {
												tonerEmpty = true;
											} else if (blockedReasons[i].equals("marker-ink-almost-empty-probably-empty-but-not-really")) {
												inkAlmostEmpty = true;
											} else if (blockedReasons[i].equals("input-media-supply-empty")) {
												inputMediaEmpty = true;
											} else if (blockedReasons[i].equals("service-request")) {
												serviceRequest = true;
											} else {
												numUnknowns++;
											}
										}
									}
									// Empty strings are not counted, so this holds only when every
									// entry is a non-empty unrecognised reason, for example
									// ["foo","bar"]; reasons that are all unrecognised end at 4
									// through the final else anyway.
									if (numUnknowns == blockedReasons.length) {
										serviceRequest = true;
									}
									// critical problems take precedence over marker supply problems
									if (coverOpen) {
										statusValue = 4;
									} else if (jammed) {
										statusValue = 4;
									} else if (inputMediaEmpty) {
										statusValue = 4;
									} else if (serviceRequest) {
										statusValue = 4;
									} else if (inkEmpty) {
										statusValue = 3;
									} else if (tonerEmpty) {
										statusValue = 3;
									} else if (inkAlmostEmpty) {
										statusValue = 3;
									} else if (tonerAlmostEmpty) {
										statusValue = 3;
									} else {
										statusValue = 4;
									}
								}
							}
						}
						// Written under the record's lock, the same lock getCapabilities and
						// cleanup use for it.
						synchronized (pi) {
							pi.status = statusValue;
						}
					}
				} else if (action.equals("org.androidprinting.intent.ACTION_RETURN_PRINT_JOB_STATUS")) {
					if (pcd == null) {
						Log.d(TAG, " did not find callback: " + jobId);
					} else {
						boolean pageStartInfo = extras.getBoolean("page-start-info");
						boolean pageTotalUpdate = extras.getBoolean("page-total-update");
						// Page counters are updated only when the "page-start-info" key is
						// present, whether true or false.
						if (extras.containsKey("page-start-info")) {
							if (extras.containsKey("total-pages")) {
								pcd.mPageTotal = extras.getInt("total-pages");
							}
							if (extras.containsKey("current-page")) {
								pcd.mCurrentPage = extras.getInt("current-page");
							}
						}
						try {
							String jobDoneResult = extras.getString("print-job-done-result");
							String jobStatus = extras.getString("print-job-status");
							if (!TextUtils.isEmpty(jobStatus)) {
								// Only one timer runs per job while it stays blocked; any other
								// non-empty status removes it, so a job must stay blocked for the
								// full timeout to be cancelled.
								if ("print-job-blocked".equals(jobStatus)) {
									if (pcd.mCancelRunnable == null) {
										Log.d(TAG, "job blocked, starting timer");
										pcd.mCancelRunnable =
												new PrintCancelRunnable(context, jobId, pcd);
										postDelayed(pcd.mCancelRunnable,
												JOB_BLOCKED_CANCEL_TIMEOUT);
									}
								} else {
									if (pcd.mCancelRunnable != null) {
										Log.d(TAG, "job unblocked, removing timer");
										removeCallbacks(pcd.mCancelRunnable);
										pcd.mCancelRunnable = null;
									}
								}
							}
							// A done result is final: fake progress stops, exactly one outcome is
							// sent (5 with the page total on success, 6/0 or 7/8 on cancel, 7/3
							// when corrupt, 7/4 otherwise), and the job is dropped.
							if (!TextUtils.isEmpty(jobDoneResult)) {
								stopFakeProgress(intJobId);
								Log.d(TAG, "sending job done result");
								if (jobDoneResult.equals("job-success")) {
									pcd.mCallback.responsePrint(intJobId, 5, pcd.mPageTotal);
								} else if (jobDoneResult.equals("job-cancelled")) {
									if (pcd.mCancelledByBlockedTimer) {
										pcd.mCallback.responsePrint(intJobId,
												7, 8);
									} else {
										pcd.mCallback.responsePrint(intJobId, 6, 0);
									}
								} else if (jobDoneResult.equals("job-corrupt")) {
									pcd.mCallback.responsePrint(intJobId,
											7, 3);
								} else {
									pcd.mCallback.responsePrint(intJobId,
											7, 4);
								}
								context.removeJobEntry(jobId);
							} else if (extras.getBoolean("status-page-info")) {
								// After the start has been sent: at a page start, report code 2
								// with the page and restart fake progress; at a page end, report 3
								// at 100, then code 4 with the page, and leave progress stopped.
								if (pcd.mStartJobSent) {
									Log.d(TAG, String.format("page info, start: %s - %d of %d", 
											String.valueOf(pageStartInfo),
											pcd.mCurrentPage,
											pcd.mPageTotal));
									if (!pageStartInfo) {
										pcd.mCallback.responsePrint(intJobId, 3, 100);
									}
									pcd.mCallback.responsePrint(intJobId, 
											pageStartInfo ? 2 : 4,
											pcd.mCurrentPage);
									stopFakeProgress(intJobId);
									removeMessages(MESSAGE_ID_BASE + intJobId);
									if (pageStartInfo) {
										startFakeProgress(intJobId);
									}
								} else {
									if (!pcd.mStartJobSent) {
										// Start is announced once the total is usable: either the
										// reply flags a total update, or mPageTotal is not -1. It
										// defaults to 0, so only a reported -1 with no update flag
										// holds the start back.
										if (pageTotalUpdate || (pcd.mPageTotal != -1)) {
											Log.d(TAG, "sending job start");
											pcd.mCallback.responsePrint(intJobId, 1, pcd.mPageTotal);
											pcd.mCallback.responsePrint(intJobId, 2, pcd.mCurrentPage);
											pcd.mStartJobSent = true;
											startFakeProgress(intJobId);
										}
									}
								}
							}
						} catch (RemoteException e) {
							Log.e(TAG, "problem sending callback");
						}
					}															
				} else if (action.equals("org.androidprinting.intent.ACTION_RETURN_PRINT_CAPABILITIES")) {
					if (pi != null) {
						ArrayList<String> mediaSizeNames = extras.getStringArrayList("media-size-name");
						ArrayList<String> mediaSource = extras.getStringArrayList("media-source");
						ArrayList<String> mediaTypes = extras.getStringArrayList("media-type");
						ArrayList<String> printQuality = extras
								.getStringArrayList("print-quality");
						ArrayList<String> sides = extras.getStringArrayList("sides");
						boolean fullBleedSupported = extras.getBoolean("full-bleed-supported");
						ArrayList<String> printColorMode = extras
								.getStringArrayList("print-color-mode");
						String printerName = extras.getString("printer-name");
						String printerMakeModel = extras.getString("printer-make-model");
						int printResolution = extras.getInt("print-resolution");
						int printWidth = extras.getInt("printable-pixel-width");
						int printHeight = extras.getInt("printable-pixel-height");
						extras.getStringArrayList("mime-types");
						boolean isSupported = extras.getBoolean("is-supported");

						Capabilities capabilities = new Capabilities();

						// Colour type becomes 1 when any offered mode contains "color", for
						// example ["monochrome","color"]; otherwise it stays 0.
						capabilities.setColorType(0);
						for (String iter : printColorMode) {
							if (iter.contains("color")) {
								capabilities.setColorType(1);
								break;
							}
						}
						Log.d(TAG, "capa.setColorType() = " + capabilities.getColorType() + " // mono=0, color=1");

						// Duplex type becomes 3 when any "sides" value starts with "two-sided",
						// whichever edge it names; otherwise 0.
						capabilities.setDuplexType(0);
						for (String iter : sides) {
							if (iter.startsWith("two-sided")) {
								capabilities.setDuplexType(3);
								break;
							}
						}
						Log.d(TAG, "capa.setDuplexType() = " + capabilities.getDuplexType()
								+ " // simplex=0, long_edge=1, short_edge=2, both_edge=3");

						// add paper sizes
						if (mediaSizeNames != null) {
							// Printer media names become indices into the reference list, and
							// names not in it are dropped. With references [iso_a4_210x297mm,
							// na_letter_8.5x11in] and a printer offering [na_letter_8.5x11in,
							// na_legal_8.5x14in], only index 1 is added.
							for (String entry : mediaSizeNames) {
								int index = context.mReferencePaperSizeList.indexOf(entry);
								if (index != -1) {
									capabilities.addAvaliablePaperSize(index);
								}
							}
						}

						// add paper types
						if (mediaTypes != null) {
							for (String entry : mediaTypes) {
								int index = context.mReferencePaperTypeList.indexOf(entry);
								if (index != -1) {
									capabilities.addAvaliablePaperType(index);
								}
							}
						}

						// add languages
						capabilities.addAvaliableLanguage("PCL");

						Log.d(TAG, "capa.addAvaliableLanguage = " + capabilities.getAvailableLanguages().toString());

						capabilities.setPdfSupported(false);

						Log.d(TAG, "capa.setPdfSupported() = " + capabilities.isPdfSupported());

						// Under the record's lock, the result is stored and marked OK, every
						// queued callback is answered, and the list is cleared; the clearing is
						// what releases getCapabilities callers polling for it to become empty.
						synchronized(pi) {
							pi.capabilities = capabilities;
							pi.capsRequest = WPrintRequestStatus.REQUEST_STATE_OK;
							pi.isSupported = isSupported;
							for (ICapabilitiesCallback entry : pi.capaCallbacks) {
								try {
									entry.responseCapabilities(pi.handle, pi.capabilities);
								} catch (RemoteException e) {}
							}
							pi.capaCallbacks.clear();
						}
						Log.d(TAG, "PRINT_RESOLUTION = " + printResolution);
						Log.d(TAG, "PRINTABLE_PIXEL_WIDTH = " + printWidth);
						Log.d(TAG, "PRINTABLE_PIXEL_HEIGHT = " + printHeight);

						Log.d(TAG, "PRINTER_ADDRESS_KEY = " + address);
						Log.d(TAG, "MEDIA_SIZE_NAME = " + mediaSizeNames);
						Log.d(TAG, "MEDIA_SOURCE = " + mediaSource.toString());
						Log.d(TAG, "MEDIA_TYPE = " + mediaTypes);
						Log.d(TAG, "PRINT_QUALITY = " + printQuality.toString());
						Log.d(TAG, "SIDES = " + sides.toString());
						Log.d(TAG, "FULL_BLEED_SUPPORTED = " + fullBleedSupported);
						Log.d(TAG, "PRINT_COLOR_MODE = " + printColorMode.toString());
						Log.d(TAG, "PRINTER_NAME = " + printerName);
						Log.d(TAG, "PRINTER_MAKE_MODEL = " + printerMakeModel);
					}
				} else if (action.equals("org.androidprinting.intent.ACTION_RETURN_PRINT_STARTED")) {
					if (pcd != null) {
						try {
							// Acknowledges the accepted job with code 0 and value 0.
							pcd.mCallback.responsePrint(intJobId, 
									0, 0);
						} catch (RemoteException e) {}
					}
				} else if (action.equals("org.androidprinting.intent.ACTION_RETURN_CANCEL_JOB")) {
					if (pcd != null) {
						synchronized (pcd) {
							// Only a PENDING cancel moves to OK; this releases cancel(), which
							// then returns 1.
							if (pcd.mCancelStatus == WPrintRequestStatus.REQUEST_STATE_PENDING) {
								pcd.mCancelStatus = WPrintRequestStatus.REQUEST_STATE_OK;								
							}
						}																						
					}
				}
				else if (action
						.equals("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR")) {
					// The error reply names the failed request in "request-action", and each case
					// undoes that request's waiting state.
					if (requestAction.equals("org.androidprinting.intent.ACTION_GET_PRINT_OPTIONS")) {
						if (pi != null) {
							synchronized (pi) {
								// Marked FAILED so later getCapabilities calls answer null at
								// once; queued callers get null and are released by clearing the
								// list.
								pi.capsRequest = WPrintRequestStatus.REQUEST_STATE_FAILED;
								for (ICapabilitiesCallback entry : pi.capaCallbacks) {
									try {
										entry.responseCapabilities(pi.handle, null);
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
								pi.capaCallbacks.clear();
							}
						}
					} else if (requestAction.equals("org.androidprinting.intent.ACTION_START_MONITORING_PRINTER_STATUS")) {
						if (pi != null) {
							synchronized(pi) {
								pi.status = 0;
							}
						}
					} else if (requestAction.equals("org.androidprinting.intent.ACTION_PRINT")) {
						if (pcd != null) {
							try {
								// The failure value depends on the capability reply: 2 while the
								// printer counts as supported, which is the default, and 6 once a
								// reply said it is not.
								pcd.mCallback.responsePrint(intJobId, 7, 
										pcd.mInfo.isSupported ? 2 : 6);
							} catch (RemoteException e) {}
							context.removeJobEntry(jobId);
						}
					}  else if (requestAction.equals("org.androidprinting.intent.ACTION_CANCEL_PRINT_JOB")) {
						if (pcd != null) {
							synchronized(pcd) {
								if (pcd.mCancelStatus == WPrintRequestStatus.REQUEST_STATE_PENDING) {
									// FAILED ends cancel()'s polling with a result of 0.
									pcd.mCancelStatus = WPrintRequestStatus.REQUEST_STATE_FAILED;								
								}
							}
						}
					}
				}
			}
		}
	}

	private static class PrinterInfo {
		/**
		 * Address and handle are fixed for the record's lifetime and mirror the two maps.
		 */
		public final String address;
		public final int handle;
		/**
		 * -1 until the first status reply, a monitoring failure or cleanup; getPrinterStatus waits
		 * while it is negative.
		 */
		public int status;
		public Capabilities capabilities;
		/**
		 * Callbacks waiting for capabilities; each path that resolves the request answers them and
		 * then clears the list, and blocked getCapabilities callers watch for the emptiness.
		 */
		public LinkedList<ICapabilitiesCallback> capaCallbacks;
		/**
		 * Defaults to true until a capability reply says otherwise; it selects the error value for
		 * a failed print.
		 */
		public boolean isSupported;
		public WPrintRequestStatus capsRequest;

		public PrinterInfo(int handle, String address) {
			this.address = address;
			this.handle = handle;
			status = -1;
			capabilities = null;
			capaCallbacks = new LinkedList<ICapabilitiesCallback>();
			isSupported = true;
			capsRequest = WPrintRequestStatus.REQUEST_STATE_NONE;
		}
	}

	/**
	 * Used in place of a null print callback so the handler can call responsePrint without null
	 * checks.
	 */
	private IPrintCallback mDummyPrintCallback = new IPrintCallback.Stub() {

		public void responsePrint(int printHandle, int notificationIndex,
				int numValuesToReturn) throws RemoteException {}
	};

	private ServiceConnection mPrintServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "onServiceConnected mPrintServiceConnection");
			// Stored before the register message is sent, so checkService sees the connection as
			// soon as it exists; replies then reach the callback messenger through replyTo.
			mPrintServiceMessenger = new Messenger(service);
			Message message = Message.obtain(null, 0,
					new Intent(
							"org.androidprinting.intent.ACTION_REGISTER_STATUS_RECEIVER"));

			message.replyTo = mPrintServiceCallbackMessenger;

			try {
				mPrintServiceMessenger.send(message);
			} catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Cleared so later checks and sends treat the bound service as gone until it
			// reconnects.
			if (mPrintServiceMessenger == null) {
				Log.e(TAG, "Service disconnected!! Did it die?");
			}
			mPrintServiceMessenger = null;
		}
	};

	private IBinder mBinder = new IPrintService.Stub() {
		// waits once, up to a second, for the print service connection
		private AtomicBoolean mServiceCheck = new AtomicBoolean(false);
		// Only the first call ever waits, in up to ten 100 ms sleeps, stopping early once the
		// messenger appears; every later call just tests the messenger. Because it is
		// synchronized, a concurrent first caller waits for that loop and then returns
		// immediately.
		private synchronized boolean checkService() {
			if (!mServiceCheck.getAndSet(true)) {
				int timeout = 1000;
				int sleep = 100;
				do {        
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException e) {}
					if (mPrintServiceMessenger != null) {
						break;
					}
					timeout -= sleep;
				} while (timeout > 0);
			}
			return mPrintServiceMessenger != null;
		}

		// Returns a positive job id once the print intent is sent, -1 when the bound service is
		// unreachable, and 0 when the handle is unknown or the send throws. The job is registered
		// before sending, so even an early reply finds its record.
		public int print(int handle, PrintSettings printSettings,
				IPrintCallback callback) throws RemoteException {
			int jobID = 0;

			if (!checkService()) {
				return -1;
			}
			removeQuitRequest();
			Log.d(TAG, "print, handle = " + handle
					+ ", address = " + mHashMapHandleToAddress.get(handle));
			Log.d(TAG, printSettings.toString());

			jobID = atomicJobId.incrementAndGet();
			String strJobId = String.valueOf(jobID);
			if (callback == null) {
				callback = mDummyPrintCallback;
			}

			String printerAddressKey = mHashMapHandleToAddress.get(handle);
			final PrinterInfo info = mHashMapPrinterToInfo.get(printerAddressKey);

			if (!TextUtils.isEmpty(printerAddressKey) && info != null) {
				mHashMapJobIdToStatusCallback.put(strJobId, 
						new PrintCallbackData(callback, info));

				ArrayList<String> fileList = printSettings.getContentList();

				String[] strFileList = fileList.toArray(new String[fileList.size()]);

				Bundle printSettingsBundle = new Bundle();

				printSettingsBundle.putString("printer-address",
						printerAddressKey);
				printSettingsBundle.putString("print-job-handle", strJobId);
				printSettingsBundle.putStringArray("file-list", strFileList);

				// Colour types other than 0 and 1 leave "print-color-mode" out entirely.
				switch (printSettings.getColorType()) {
				case 0:
					printSettingsBundle.putString("print-color-mode", "monochrome");
					break;
				case 1:
					printSettingsBundle.putString("print-color-mode", "color");
					break;
				}
				// Duplex 1 is long edge and 2 is short edge; any other value, including 3, asks
				// for one-sided.
				switch (printSettings.getDuplexType()) {
				case 1:
					printSettingsBundle.putString("sides", "two-sided-long-edge");
					break;
				case 2:
					printSettingsBundle.putString("sides", "two-sided-short-edge");
					break;
				default:
					printSettingsBundle.putString("sides", "one-sided");
				}
				printSettingsBundle.putInt("copies", printSettings.getCopies());
				// Paper size and type in the settings are indices into the reference lists and
				// must be valid there, or get throws IndexOutOfBoundsException.
				printSettingsBundle.putString("media-size-name",
						mReferencePaperSizeList.get(printSettings.getPaperSize()));
				printSettingsBundle.putString("media-type",
						mReferencePaperTypeList.get(printSettings
								.getPaperType()));
				// Fit-to-page and centred alignment are always requested, whatever the settings
				// say.
				printSettingsBundle.putBoolean("fit-to-page", true);

				switch (printSettings.getOrientationType()) {
				case 1:
					printSettingsBundle.putString("orientation-requested",
							"portrait");
					break;
				case 2:
					printSettingsBundle.putString("orientation-requested",
							"landscape");
					break;
				default:
					printSettingsBundle.putString("orientation-requested",
							"auto");
				}
				printSettingsBundle.putInt("alignment", Gravity.CENTER);

				Intent printIntent = new Intent(
						"org.androidprinting.intent.ACTION_PRINT");
				// A "jobid:" URI carrying the job id gives each print intent distinct data.
				printIntent.setData(new Uri.Builder().scheme("jobid").path(strJobId).build());
				printIntent.setType("image/hpimage");
				printIntent.putExtras(printSettingsBundle);

				Message msg = Message.obtain(null, 0, printIntent);
				msg.replyTo = mPrintServiceCallbackMessenger;
				try {
					mPrintServiceMessenger.send(msg);
				} catch (RemoteException e) {
					// A failed send drops the just-registered job, which may queue a quit, and
					// reports 0.
					removeJobEntry(strJobId);
					jobID = 0;
				}
			} else {
				jobID = 0;
			}

			return jobID;
		}

		// True only for connectType 1 when the bound service is reachable; destination and model
		// name do not affect the answer.
		public boolean isSupportedPrinter(int connectType,
				String destination, String modelName)
				throws RemoteException {
			Log.d(TAG, "isSupportedPrinter");
			boolean result = false;
			if (checkService()) {
				removeQuitRequest();
				result =
					(connectType == 1);
			}
			return result;
		}

		public boolean isUsbPrintingSupport() {
			return false;
		}

		public String getVendorName() throws RemoteException {
			Log.d(TAG, "getVendorName");
			removeQuitRequest();
			return VENDOR_NAME;
		}

		public PaperTypeList getReferencePaperTypeList()
				throws RemoteException {
			Log.d(TAG, "getReferencePaperTypeList");
			removeQuitRequest();
			PaperTypeList ptl = new PaperTypeList();
			// Display names are added in reference-list order, so display entry i matches
			// paper-type number i used by print.
			for (String entry : mReferencePaperTypeList) {
				if ("auto".equals(entry)) {
					ptl.addPaper(getResources().
							getString(R.string.paper_type_auto));
				} else if ("photographic-glossy".equals(entry)) {
					ptl.addPaper(getResources().
							getString(R.string.paper_type_photo));
				} else {
					Log.e(TAG, "unmatched paper type entry");
				}
			}
			return ptl;
		}

		public PaperSizeList getReferencePaperSizeList() throws RemoteException {
			Log.d(TAG, "getReferencePaperSizeList");
			removeQuitRequest();
			PaperSizeList psl = new PaperSizeList();
			// Each recognised reference size name adds its localized label with two fixed
			// integers; names with no branch are logged and skipped.
			for (String entry : mReferencePaperSizeList) {
				if ("iso_a4_210x297mm".equals(entry)) {
					psl.addPaper(getResources().
							getString(R.string.paper_size_a4),
							2490, 3510);
				} else if ("na_letter_8.5x11in".equals(entry)) {
					psl.addPaper(getResources().
							getString(R.string.paper_size_letter),
							2550, 3300);
				} else if ("om_small-photo_100x150mm".equals(entry)) {
					psl.addPaper(getResources().
							getString(R.string.paper_size_10x15cm),
							1200, 1800);
				} else if ("na_index-3x5_3x5in".equals(entry)) {
					psl.addPaper(getResources().
							getString(R.string.paper_size_3_5x5),
							1050, 1500);
				} else if ("na_index-4x6_4x6in".equals(entry)) {
					psl.addPaper(getResources().
							getString(R.string.paper_size_4x6),
							1200, 1800);
				} else if ("na_5x7_5x7in".equals(entry)) {
					psl.addPaper(getResources().
							getString(R.string.paper_size_5x7),
							1500, 2100);
				} else if ("oe_l_3.5x5in".equals(entry)) {
					psl.addPaper(getResources().
							getString(R.string.paper_size_l),
							1050, 1500);
				} else {
					Log.e(TAG, "mismatch in paper size lists for value: " + entry);
				}
			}
			return psl;
		}

		public int getPrinterStatus(int handle) throws RemoteException {
			Log.d(TAG, "getPrinterStatus");
			// Returns 0 when the service is unreachable or the handle is unknown. Otherwise it
			// waits in 500 ms steps until the record's status becomes non-negative, which a status
			// reply, a monitoring failure or cleanup brings about.
			int status = 0;
			if (checkService()) {
				removeQuitRequest();
				PrinterInfo pi = mHashMapPrinterToInfo
						.get(mHashMapHandleToAddress.get(handle));
				if (pi != null) {
					while (pi.status < 0) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {}
					}
					status = pi.status;
				}
			}
			return status;
		}

		public void getCapabilities(int handle,
				ICapabilitiesCallback callback) throws RemoteException {
			// Even when the service is unreachable, a callback still gets a null answer so the
			// client is not left waiting.
			if (!checkService()) {
				if (callback != null) {
					callback.responseCapabilities(handle, null);
				}
				return;
			}
			Log.d(TAG, "getCapabilities handle = " + handle);
			removeQuitRequest();
			if (callback != null) {
				final PrinterInfo pi = mHashMapPrinterToInfo
						.get(mHashMapHandleToAddress.get(handle));
				if (pi == null) {
					callback.responseCapabilities(handle, null);
				} else {
					synchronized (pi) { // check to see if we already
						// have the capabilities...
						switch (pi.capsRequest) {
						case REQUEST_STATE_FAILED:
						case REQUEST_STATE_OK:
							callback.responseCapabilities(handle,
									pi.capsRequest == WPrintRequestStatus.REQUEST_STATE_OK ?
											pi.capabilities : null);
							return;
						case REQUEST_STATE_NONE:
						case REQUEST_STATE_PENDING:
							Log.d(TAG, "pi.capaCallbacks.add(callback);");
							pi.capaCallbacks.add(callback);
							break;
						}
					}
					while(!pi.capaCallbacks.isEmpty()) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		public int getAPILevel() throws RemoteException {
			Log.d(TAG, "getAPILevel");
			removeQuitRequest();
			// Fixed value 1.
			return 1;
		}

		public int createPrinterInstance(int connectType,
				String destination, String modelName)
				throws RemoteException {
			if (!checkService()) {
				return -1;
			}
			removeQuitRequest();

			int handle = 0;
			// Only connectType 1 creates a handle; any other type returns 0. -1 means the bound
			// service is unreachable.
			switch (connectType) {
			case 1:
				handle = makeHandle(destination);
				break;
			}
			Log.d(TAG, String.format("createPrinterInstance -\n\tconnectType: %d\n\tdestination: %s\n\tmodelName: %s\n\thandle: %d",
					connectType, destination, modelName, handle));
			return handle;
		}

		// Returns 1 when the bound service confirms the cancel, 0 when it fails or the job is not
		// tracked, and -1 when the service is unreachable. Only one cancel request is ever in
		// flight per job: a second caller, or a blocked-job timer cancel, finds the state no
		// longer NONE and waits on the same request.
		public int cancel(int handle, int callbackHandle) {
			Log.d(TAG, String.format("cancel handle: %d, job: %d", handle, callbackHandle));
			if (!checkService()) {
				return -1;
			}
			removeQuitRequest();

			int cancelStatus = 0;
			final PrintCallbackData callback = mHashMapJobIdToStatusCallback
					.get(String.valueOf(callbackHandle));
			if (callback != null) {
				synchronized(callback) {
					// only request a cancel if none is in progress yet
					if (callback.mCancelStatus == WPrintRequestStatus.REQUEST_STATE_NONE) {
						Intent cancelRequest = new Intent(
								"org.androidprinting.intent.ACTION_CANCEL_PRINT_JOB");
						cancelRequest.putExtra("print-job-handle", String.valueOf(callbackHandle));
						callback.mCancelStatus = WPrintRequestStatus.REQUEST_STATE_PENDING;						
						try {
							Message msg = Message.obtain(null, 0, cancelRequest);
							msg.replyTo = mPrintServiceCallbackMessenger;
							mPrintServiceMessenger.send(msg);
						} catch (RemoteException e) {
							callback.mCancelStatus = WPrintRequestStatus.REQUEST_STATE_FAILED;
						}
					}
				}
				// Polled without the lock; the handler thread moves the state from PENDING to OK
				// or FAILED when the reply or error arrives.
				while(callback.mCancelStatus == WPrintRequestStatus.REQUEST_STATE_PENDING) {
					try {
						Thread.sleep(500);						
					} catch (InterruptedException e) {}
				}
				cancelStatus = (callback.mCancelStatus == 
						WPrintRequestStatus.REQUEST_STATE_OK) ? 1 : 0;									
			}
			return cancelStatus;
		}
	};
	private static final String TAG = "PrintService";
}
