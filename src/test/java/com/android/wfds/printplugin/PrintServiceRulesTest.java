/*
 * Checks how PrintService turns IPrintService calls into Messenger requests and answers into
 * results, with the test itself as the other side. A Handler on the main looper is bound in
 * WPrintService's place. It keeps every request Intent in mRequests and remembers the replyTo
 * Messenger of the latest one. Helpers build answers in the protocol's shape and send them to that
 * Messenger, then drain the looper so PrintService has handled them before the next assertion.
 * Nothing answers by itself, so each test fixes the order and timing of status, options, job and
 * error messages.
 */
package com.android.wfds.printplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.sec.android.app.mobileprint.service.Capabilities;
import com.sec.android.app.mobileprint.service.IPrintService;
import com.sec.android.app.mobileprint.service.PrintSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the jobs rest on. The test plays the print service: its own Messenger is bound in
 * WPrintService's place, records each request and answers as the test says.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceRulesTest {
	/**
	 * Prefix of every action name; intent and requests add it, so tests pass only the suffix.
	 */
	private static final String ACTION = "org.androidprinting.intent.";

	private final List<Intent> mRequests = new ArrayList<Intent>();
	/**
	 * Replaced on every request, so answers go to whoever sent the latest one. It stays null until
	 * a request arrives, and answer then throws NullPointerException.
	 */
	private Messenger mPlugin;
	private PluginHost host;
	private IPrintService service;

	@Before
	public void bind() {
		// On the main looper, so requests are recorded only when the looper is drained, by idle,
		// advance or call.
		Handler printService = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				mRequests.add((Intent) msg.obj);
				mPlugin = msg.replyTo;
			}
		};
		host = new PluginHost(new Messenger(printService).getBinder());
		service = host.service;
	}

	/** Sends the plug-in an answer with the given extras, as key and value pairs. */
	private void answer(String action, String requestAction, Object... extras) throws Exception {
		// Message.obtain(null, 0, intent) leaves no target; Messenger.send delivers it to the
		// plug-in's handler with what 0 and the Intent as obj.
		mPlugin.send(Message.obtain(null, 0, intent(action, requestAction, extras)));
		host.idle();
	}

	@SuppressWarnings("unchecked")
	private static Intent intent(String action, String requestAction, Object... extras) {
		Intent answer = new Intent(ACTION + action);
		answer.putExtra("request-action", ACTION + requestAction);
		// extras alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException.
		// For example ("printer-address", "p", "is-supported", true) adds a String and a boolean.
		for (int i = 0; i < extras.length; i += 2) {
			String key = (String) extras[i];
			Object value = extras[i + 1];
			if (value instanceof String) {
				answer.putExtra(key, (String) value);
			} else if (value instanceof Boolean) {
				// Unboxing picks the primitive putExtra overloads, so getBooleanExtra and
				// getIntExtra read the values back as sent.
				answer.putExtra(key, (boolean) (Boolean) value);
			} else if (value instanceof Integer) {
				answer.putExtra(key, (int) (Integer) value);
			} else if (value instanceof String[]) {
				answer.putExtra(key, (String[]) value);
			} else {
				// Any other value is cast to ArrayList<String>; a value of another type throws
				// ClassCastException.
				answer.putStringArrayListExtra(key, (ArrayList<String>) value);
			}
		}
		return answer;
	}

	private static ArrayList<String> list(String... values) {
		return new ArrayList<String>(Arrays.asList(values));
	}

	private void answerCapabilities(String address, ArrayList<String> colorModes, ArrayList<String> sides,
			ArrayList<String> sizes, ArrayList<String> types, boolean supported) throws Exception {
		// media-source and print-quality are always sent empty; only the four given lists and
		// is-supported vary.
		answer("ACTION_RETURN_PRINT_CAPABILITIES", "ACTION_GET_PRINT_OPTIONS", "printer-address", address,
				"print-color-mode", colorModes, "sides", sides, "media-size-name", sizes, "media-type", types,
				"media-source", list(), "print-quality", list(), "is-supported", supported);
	}

	/** Opens a printer and answers its status (idle) and its print options. */
	private int open(String address, boolean supported) throws Exception {
		// The call returns before either answer is sent, so createPrinterInstance doesn't wait for
		// the printer's status or options.
		int handle = host.call(() -> service.createPrinterInstance(1, address, "model"));
		answer("ACTION_RETURN_GET_PRINTER_STATUS", "ACTION_START_MONITORING_PRINTER_STATUS",
				"printer-address", address, "printer-status", "print-state-idle");
		answerCapabilities(address, list("color"), list("one-sided"), list("iso_a4_210x297mm"), list("auto"),
				supported);
		return handle;
	}

	private int print(int handle, PrintSettings settings, PluginHost.PrintResponses callback) throws Exception {
		// Always a one-file content list, replacing whatever the settings held.
		settings.setContentList(list("page.jpg"));
		return host.call(() -> service.print(handle, settings, callback));
	}

	private int print(int handle, PluginHost.PrintResponses callback) throws Exception {
		return print(handle, new PrintSettings(), callback);
	}

	private void jobStatus(int job, Object... extras) throws Exception {
		// The job number is appended as a String, the same form PrintService puts in its
		// ACTION_PRINT request.
		Object[] all = Arrays.copyOf(extras, extras.length + 2);
		all[extras.length] = "print-job-handle";
		all[extras.length + 1] = String.valueOf(job);
		answer("ACTION_RETURN_PRINT_JOB_STATUS", "ACTION_PRINT", all);
	}

	private void pageStatus(int job, boolean start, int page) throws Exception {
		// total-pages is fixed at 3; only start and page vary.
		jobStatus(job, "status-page-info", true, "page-start-info", start, "total-pages", 3, "current-page", page);
	}

	private static String last(PluginHost.PrintResponses callback) {
		// Throws when the callback has received nothing yet.
		int[] response = callback.responses.get(callback.responses.size() - 1);
		return response[1] + ":" + response[2];
	}

	private List<Intent> requests(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent request : mRequests) {
			if ((ACTION + action).equals(request.getAction())) {
				found.add(request);
			}
		}
		return found;
	}

	@Test
	public void printerStatusFromStateAndBlockedReasons() throws Exception {
		int handle = host.call(() -> service.createPrinterInstance(1, "p", "model"));
		// Each row is a printer state, its blocked reasons and the getPrinterStatus expected.
		// Running with marker-ink-empty gives 3, but adding jam gives 4, so a blocking reason
		// outweighs a supply reason whatever the order. A blocked state stays 4 with an
		// unrecognised reason, and an empty reason leaves running at 2.
		Object[][] cases = {
				{ "print-state-idle", null, 1 },
				{ "print-state-running", null, 2 },
				{ "print-state-blocked", null, 4 },
				{ "print-state-unknown", null, 0 },
				{ "print-state-running", new String[] { "cover-open" }, 4 },
				{ "print-state-running", new String[] { "jam" }, 4 },
				{ "print-state-running", new String[] { "input-media-supply-empty" }, 4 },
				{ "print-state-running", new String[] { "service-request" }, 4 },
				{ "print-state-running", new String[] { "marker-ink-empty", "jam" }, 4 },
				{ "print-state-running", new String[] { "marker-ink-empty" }, 3 },
				{ "print-state-running", new String[] { "marker-toner-empty" }, 3 },
				{ "print-state-running", new String[] { "marker-ink-almost-empty" }, 3 },
				{ "print-state-running", new String[] { "marker-toner-almost-empty" }, 3 },
				{ "print-state-blocked", new String[] { "something-else" }, 4 },
				{ "print-state-running", new String[] { "" }, 2 },
		};
		for (Object[] c : cases) {
			answer("ACTION_RETURN_GET_PRINTER_STATUS", "ACTION_START_MONITORING_PRINTER_STATUS",
					"printer-address", "p", "printer-status", c[0],
					"print-job-blocked-info", c[1] != null ? c[1] : new String[0]);
			assertEquals(c[0] + " " + Arrays.toString((String[]) c[1]), (int) (Integer) c[2],
					(int) host.call(() -> service.getPrinterStatus(handle)));
		}
	}

	@Test
	public void capabilitiesReadFromThePrintOptions() throws Exception {
		int mono = host.call(() -> service.createPrinterInstance(1, "mono", "model"));
		// Sizes are indexes into the reference size list from PrintServiceTest, so
		// na_letter_8.5x11in gives 1 (Letter) and oe_l_3.5x5in gives 6 (L). Unrecognised names
		// such as unknown_size and bogus are left out.
		answerCapabilities("mono", list("monochrome"), list("one-sided"),
				list("na_letter_8.5x11in", "unknown_size", "oe_l_3.5x5in"), list("photographic-glossy", "bogus"), true);
		Capabilities capabilities = host.capabilities(mono);
		assertEquals(0, capabilities.getColorType());
		assertEquals(0, capabilities.getDuplexType());
		assertEquals(Arrays.asList(1, 6), capabilities.getAvailablePaperSizes());
		assertEquals(Arrays.asList(1), capabilities.getAvailablePaperTypes());

		int color = host.call(() -> service.createPrinterInstance(1, "color", "model"));
		// Offering color next to monochrome gives colour type 1, and empty size and type lists are
		// accepted.
		answerCapabilities("color", list("monochrome", "color"), list("one-sided", "two-sided-short-edge"),
				list(), list(), true);
		capabilities = host.capabilities(color);
		assertEquals(1, capabilities.getColorType());
		assertEquals(3, capabilities.getDuplexType());

		// the error comes while getCapabilities waits for the print options
		int failed = host.call(() -> service.createPrinterInstance(1, "failed", "model"));
		// The 300 ms wall-clock delay lets host.capabilities start its call first, so the error
		// lands while getCapabilities waits, not before. Sending from this thread works because
		// the Messenger queues onto the plug-in's looper, which call keeps draining.
		new Thread(() -> {
			try {
				Thread.sleep(300);
				mPlugin.send(Message.obtain(null, 0,
						intent("ACTION_RETURN_PRINT_ERROR", "ACTION_GET_PRINT_OPTIONS", "printer-address", "failed")));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		assertNull(host.capabilities(failed));
	}

	@Test
	public void printSettingsReachThePrintRequest() throws Exception {
		int handle = open("p", true);
		// Colour 7 matches no mode, so print-color-mode is left out (null). Duplex 0, 1 and 2 give
		// one-sided, long-edge and short-edge, and orientation 0, 1 and 2 give auto, portrait and
		// landscape.
		int[][] cases = { // colour, duplex, orientation
				{ 0, 1, 1 }, { 1, 2, 2 }, { 7, 0, 0 } };
		String[][] expected = {
				{ "monochrome", "two-sided-long-edge", "portrait" },
				{ "color", "two-sided-short-edge", "landscape" },
				{ null, "one-sided", "auto" } };
		for (int i = 0; i < cases.length; i++) {
			PrintSettings settings = new PrintSettings();
			settings.setColorType(cases[i][0]);
			settings.setDuplexType(cases[i][1]);
			settings.setOrientationType(cases[i][2]);
			// Paper size 3 and paper type 1 become na_index-3x5_3x5in and photographic-glossy in
			// every request.
			settings.setPaperSize(3);
			settings.setPaperType(1);
			settings.setCopies(2);
			int job = print(handle, settings, null);
			// Each print sends exactly one ACTION_PRINT, so the i-th request belongs to this pass.
			Intent request = requests("ACTION_PRINT").get(i);
			assertEquals(expected[i][0], request.getStringExtra("print-color-mode"));
			assertEquals(expected[i][1], request.getStringExtra("sides"));
			assertEquals(expected[i][2], request.getStringExtra("orientation-requested"));
			assertEquals("na_index-3x5_3x5in", request.getStringExtra("media-size-name"));
			assertEquals("photographic-glossy", request.getStringExtra("media-type"));
			assertEquals(2, request.getIntExtra("copies", 0));
			assertEquals("p", request.getStringExtra("printer-address"));
			assertEquals(String.valueOf(job), request.getStringExtra("print-job-handle"));
			assertEquals(Arrays.asList("page.jpg"), Arrays.asList(request.getStringArrayExtra("file-list")));
		}
	}

	@Test
	public void jobResultsReachTheCallback() throws Exception {
		int handle = open("p", true);
		// Each done result paired with the notification:value the callback should end with.
		String[][] cases = { { "job-success", "5:3" }, { "job-corrupt", "7:3" }, { "job-failed", "7:4" },
				{ "job-cancelled", "6:0" } };
		for (String[] c : cases) {
			PluginHost.PrintResponses callback = new PluginHost.PrintResponses();
			int job = print(handle, callback);
			// A page start comes first, so the job has begun before its result arrives.
			pageStatus(job, true, 1);
			jobStatus(job, "print-job-done-result", c[0]);
			assertEquals(c[0], c[1], last(callback));
		}
	}

	@Test
	public void printErrorsDependOnWhetherThePrinterIsSupported() throws Exception {
		// The same ACTION_PRINT error gives 7:2 or 7:6, depending only on the is-supported value
		// the printer reported when opened.
		for (Object[] c : new Object[][] { { "yes", true, "7:2" }, { "no", false, "7:6" } }) {
			int handle = open((String) c[0], (Boolean) c[1]);
			PluginHost.PrintResponses callback = new PluginHost.PrintResponses();
			int job = print(handle, callback);
			answer("ACTION_RETURN_PRINT_ERROR", "ACTION_PRINT", "print-job-handle", String.valueOf(job));
			assertEquals(c[2], last(callback));
		}
	}

	@Test
	public void jobBlockedForThreeMinutesIsCancelled() throws Exception {
		int handle = open("p", true);
		PluginHost.PrintResponses unblocked = new PluginHost.PrintResponses();
		int unblockedJob = print(handle, unblocked);
		jobStatus(unblockedJob, "print-job-status", "print-job-blocked");
		// 170000 ms is 10 s short of three minutes; the running status then ends the blocked
		// period, so a further 60 s sends no cancel.
		host.advance(170000);
		jobStatus(unblockedJob, "print-job-status", "print-job-running");
		host.advance(60000);
		assertTrue(requests("ACTION_CANCEL_PRINT_JOB").isEmpty());

		PluginHost.PrintResponses blocked = new PluginHost.PrintResponses();
		int blockedJob = print(handle, blocked);
		jobStatus(blockedJob, "print-job-status", "print-job-blocked");
		// Exactly 180000 ms blocked is enough for PrintService to send ACTION_CANCEL_PRINT_JOB
		// itself.
		host.advance(180000);
		assertEquals(String.valueOf(blockedJob),
				requests("ACTION_CANCEL_PRINT_JOB").get(0).getStringExtra("print-job-handle"));
		answer("ACTION_RETURN_CANCEL_JOB", "ACTION_CANCEL_PRINT_JOB", "print-job-handle", String.valueOf(blockedJob));
		jobStatus(blockedJob, "print-job-done-result", "job-cancelled");
		// This cancel was not asked for by the client, so it ends as 7:8, not the 6:0 a cancelled
		// job gives in jobResultsReachTheCallback.
		assertEquals("7:8", last(blocked));
	}

	@Test
	public void progressTicksFollowFibonacciUntilThePageEnds() throws Exception {
		int handle = open("p", true);
		PluginHost.PrintResponses callback = new PluginHost.PrintResponses();
		int job = print(handle, callback);
		pageStatus(job, true, 1);
		// Traced: 30 s into page 1 the ticks have reached 89 with none above 100, and the page end
		// adds 100. Page 2 restarts at 1 and gets two ticks in 3.4 s before its 100. The last 30 s
		// adds none, since no page is open.
		host.advance(30000);
		pageStatus(job, false, 1);
		pageStatus(job, true, 2);
		host.advance(3400);
		pageStatus(job, false, 2);
		host.advance(30000);
		List<Integer> ticks = new ArrayList<Integer>();
		for (int[] response : callback.responses) {
			if (response[1] == 3) {
				ticks.add(response[2]);
			}
		}
		assertEquals(Arrays.asList(1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 100, 1, 1, 100), ticks);
	}

	@Test
	public void handlesAndPrintToFileDefaults() throws Exception {
		int first = host.call(() -> service.createPrinterInstance(1, "a", "model"));
		// Opening the same address again returns the same handle and sends no second options
		// request.
		assertEquals(first, (int) host.call(() -> service.createPrinterInstance(1, "a", "model")));
		assertEquals(1, requests("ACTION_GET_PRINT_OPTIONS").size());
		// With the print_to_file preference set, the next open's options request carries
		// print-to-file true, and opening leaves the preference set.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("print_to_file", true).commit();
		int second = host.call(() -> service.createPrinterInstance(1, "b", "model"));
		assertTrue(second != first);
		assertTrue(requests("ACTION_GET_PRINT_OPTIONS").get(1).getBooleanExtra("print-to-file", false));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("print_to_file", false));
	}

	@Test
	public void rebindCancelsTheQuitAndARunningJobDefersIt() throws Exception {
		host.controller.unbind();
		// Rebinding 10 s after the unbind cancels the pending stop; 30 s later the service still
		// hasn't stopped.
		host.advance(10000);
		host.controller.rebind();
		host.advance(30000);
		assertFalse(shadowOf(host.controller.get()).isStoppedBySelf());

		int job = print(open("p", true), null);
		host.controller.unbind();
		// With a job running, 30 s after the unbind the service is still up; once the job ends, it
		// stops within 20 s.
		host.advance(30000);
		assertFalse(shadowOf(host.controller.get()).isStoppedBySelf());
		jobStatus(job, "print-job-done-result", "job-success");
		host.advance(20000);
		assertTrue(shadowOf(host.controller.get()).isStoppedBySelf());
	}

	@Test
	public void destroyStopsMonitoringEachPrinter() throws Exception {
		open("a", true);
		open("b", true);
		// Destroying sends one stop-monitoring request per opened printer and a single unregister.
		host.controller.destroy();
		host.idle();
		List<String> stopped = new ArrayList<String>();
		for (Intent request : requests("ACTION_STOP_MONITORING_PRINTER_STATUS")) {
			stopped.add(request.getStringExtra("printer-address"));
		}
		// Sorted so the check doesn't depend on the order in which the stops are sent.
		stopped.sort(null);
		assertEquals(Arrays.asList("a", "b"), stopped);
		assertEquals(1, requests("ACTION_UNREGISTER_STATUS_RECEIVER").size());
	}
}
