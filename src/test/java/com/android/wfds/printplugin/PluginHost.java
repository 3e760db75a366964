/*
 * Sets up Robolectric so that PrintService is created, bound and started as Android would, and its
 * bind for the print-service action reaches a binder the caller supplies. By default that binder
 * is WPrintService's Messenger binder. Binder calls on the returned proxy block until answers come
 * back through the main looper, so call runs each one on a worker thread and keeps draining the
 * looper until it finishes. PrintResponses gathers print callbacks so tests can check them
 * afterwards.
 */
package com.android.wfds.printplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.wfds.printservice.WPrintService;
import com.sec.android.app.mobileprint.service.Capabilities;
import com.sec.android.app.mobileprint.service.ICapabilitiesCallback;
import com.sec.android.app.mobileprint.service.IPrintCallback;
import com.sec.android.app.mobileprint.service.IPrintService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The host app's part, shared by the example and the tests: binds PrintService under Robolectric
 * as Android does, with a print service binder handed to the plug-in's own bind of WPrintService,
 * and runs each binder call off the main thread while the main looper runs.
 */
public class PluginHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final ServiceController<PrintService> controller = Robolectric.buildService(PrintService.class);
	/**
	 * Obtained through asInterface from PrintService's own onBind binder, so calls on it run on
	 * the calling thread rather than through a separate binder thread.
	 */
	public final IPrintService service;

	/** Binds the plug-in to the WPrintService stand-in. */
	public PluginHost() {
		// WPrintService's onBind ignores its intent, so an empty Intent is enough to get its
		// Messenger binder.
		this(Robolectric.buildService(WPrintService.class).create().get().onBind(new Intent()));
	}

	public PluginHost(IBinder printService) {
		Intent bindIntent = new Intent("org.androidprinting.intent.ACTION_GET_PRINT_SERVICE", null, app,
				WPrintService.class);
		// Registered before PrintService is created, so any bindService with a matching intent is
		// connected to printService rather than left unanswered.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, bindIntent.getComponent(),
				printService);
		// create must run before onBind, and the bind intent is the controller's own, as the
		// system would pass it.
		service = IPrintService.Stub.asInterface(controller.create().get().onBind(controller.getIntent()));
		// Android delivers the start command that onBind asks for with startService
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		// Handles the messages queued during create, bind and start, such as the first Messenger
		// requests, before any test code runs.
		idle();
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Advances the looper clock, running what falls due. */
	public void advance(long millis) {
		// idleFor moves the looper clock forward, so delayed posts fall due without real waiting;
		// for example, advance(5000) completes one page in WPrintService.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs a (blocking) binder call on a worker thread while the main looper runs, then lets the
	 * main looper handle what the call sent; a call still blocked after 10 s fails.
	 */
	public <T> T call(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Thread worker = new Thread(task);
		// A daemon thread, so a worker still blocked after the timeout doesn't keep the JVM
		// running.
		worker.setDaemon(true);
		worker.start();
		// The limit is 10000 ms of wall-clock time, not looper time; advance is never called here,
		// so delayed posts don't fall due while waiting.
		long deadline = System.currentTimeMillis() + 10000;
		while (!task.isDone()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("binder call still blocked after 10 s");
			}
			// Answers to the worker's request are handled on the main looper, so without this
			// drain a call that waits for its answer would never finish.
			idle();
			Thread.sleep(5);
		}
		// One more drain handles what the call sent just before finishing, such as callbacks
		// queued by the answer.
		idle();
		// FutureTask.get rethrows an exception from the call wrapped in an ExecutionException.
		return task.get();
	}

	/** getCapabilities' answer to its callback; fails when the callback is not answered. */
	public Capabilities capabilities(final int handle) throws Exception {
		final List<Capabilities> answers = new ArrayList<Capabilities>();
		call(() -> {
			service.getCapabilities(handle, new ICapabilitiesCallback.Stub() {
				public void responseCapabilities(int h, Capabilities capabilities) {
					answers.add(capabilities);
				}
			});
			return null;
		});
		// If no answer arrived during the call, the list is empty and get(0) throws
		// IndexOutOfBoundsException; a null answer is returned as null.
		return answers.get(0);
	}

	/** Records each responsePrint as {job, notification, value}. */
	public static class PrintResponses extends IPrintCallback.Stub {
		/**
		 * Synchronized because responsePrint runs on the main looper while tests read the list;
		 * has locks it while iterating, as synchronizedList requires.
		 */
		public final List<int[]> responses = Collections.synchronizedList(new ArrayList<int[]>());

		public void responsePrint(int job, int notification, int value) {
			responses.add(new int[] { job, notification, value });
		}

		public boolean has(int notification) {
			synchronized (responses) {
				for (int[] response : responses) {
					if (response[1] == notification) {
						return true;
					}
				}
			}
			return false;
		}

		public boolean ended() {
			// The tests expect one of these three notifications as the closing response, for
			// example 5:3 after job-success and 6:0 after job-cancelled.
			return has(5) || has(6) || has(7);
		}
	}
}
