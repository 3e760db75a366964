/*
 * Runs PrintService end to end against WPrintService, which works out each answer from the request
 * it gets, so every test checks one IPrintService method through the full Messenger exchange.
 * Print files come from a TemporaryFolder because WPrintService treats each listed file as one
 * page and ends a job as job-corrupt when a file can't be read. Page progress is driven by
 * advancing the looper clock in multiples of WPrintService.PAGE_TIME.
 */
package com.android.wfds.printplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.android.wfds.printservice.WPrintService;
import com.sec.android.app.mobileprint.service.Capabilities;
import com.sec.android.app.mobileprint.service.IPrintService;
import com.sec.android.app.mobileprint.service.PaperSizeList;
import com.sec.android.app.mobileprint.service.PaperTypeList;
import com.sec.android.app.mobileprint.service.PrintSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One short test a job, through PrintService bound to the WPrintService stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PluginHost host;
	private IPrintService service;

	@Before
	public void bind() {
		host = new PluginHost();
		service = host.service;
	}

	private int open(String address) throws Exception {
		return host.call(() -> service.createPrinterInstance(1, address, "model"));
	}

	private int print(int handle, PluginHost.PrintResponses callback, String... files) throws Exception {
		PrintSettings settings = new PrintSettings();
		settings.setContentList(new ArrayList<String>(Arrays.asList(files)));
		return host.call(() -> service.print(handle, settings, callback));
	}

	/** Each response but the progress ticks, as "notification:value". */
	private static List<String> milestones(PluginHost.PrintResponses callback) {
		List<String> milestones = new ArrayList<String>();
		for (int[] response : callback.responses) {
			// Notification 3 carries the progress ticks, as PrintServiceRulesTest shows, and their
			// count depends on timing, so only the other responses are compared.
			if (response[1] != 3) {
				milestones.add(response[1] + ":" + response[2]);
			}
		}
		return milestones;
	}

	@Test
	public void bindRegistersForStatusAndStopsAfterLastUnbind() throws Exception {
		int handle = open("printer");
		assertEquals(1, (int) host.call(() -> service.getPrinterStatus(handle)));
		host.controller.unbind();
		// 19900 ms and then 200 ms more put the stop between 19.9 s and 20.1 s after the unbind.
		host.advance(19900);
		assertFalse(shadowOf(host.controller.get()).isStoppedBySelf());
		host.advance(200);
		assertTrue(shadowOf(host.controller.get()).isStoppedBySelf());
	}

	@Test
	public void identifiesThePlugin() throws Exception {
		assertEquals("WFDS", host.call(() -> service.getVendorName()));
		assertEquals(1, (int) host.call(() -> service.getAPILevel()));
		assertFalse(host.call(() -> service.isUsbPrintingSupport()));
		assertTrue(host.call(() -> service.isSupportedPrinter(1, "printer", "model")));
		// Only connect type 1 is supported; the address and model don't affect the result.
		assertFalse(host.call(() -> service.isSupportedPrinter(2, "printer", "model")));
	}

	@Test
	public void referencePaperSizesFollowSupportedPaperSizes() throws Exception {
		PaperSizeList sizes = host.call(() -> service.getReferencePaperSizeList());
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < sizes.size(); i++) {
			all.append(sizes.getName(i)).append(' ').append(sizes.getWidth(i)).append('x')
					.append(sizes.getHeight(i)).append(';');
		}
		// The reference list is fixed and doesn't depend on any printer being opened.
		assertEquals("A4 2490x3510;Letter 2550x3300;10x15 cm 1200x1800;3.5x5 in 1050x1500;"
				+ "4x6 in 1200x1800;5x7 in 1500x2100;L 1050x1500;", all.toString());
	}

	@Test
	public void referencePaperTypes() throws Exception {
		PaperTypeList types = host.call(() -> service.getReferencePaperTypeList());
		assertEquals(2, types.size());
		assertEquals("Auto", types.getName(0));
		assertEquals("Photo (glossy)", types.getName(1));
	}

	@Test
	public void opensAPrinterOfConnectTypeOne() throws Exception {
		int handle = open("printer");
		assertTrue(handle > 0);
		// Connect type 2 gives handle 0. Reading false with a default of true shows that opening
		// stored print_to_file as false.
		assertEquals(0, (int) host.call(() -> service.createPrinterInstance(2, "printer", "model")));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("print_to_file", true));
	}

	@Test
	public void capabilitiesComeFromThePrintOptions() throws Exception {
		Capabilities capabilities = host.capabilities(open("printer"));
		assertEquals(1, capabilities.getColorType());
		assertEquals(3, capabilities.getDuplexType());
		// WPrintService offers A4, Letter, 4x6 and 5x7 sizes, which map to reference indexes 0, 1,
		// 4 and 5, and auto plus photographic-glossy types map to 0 and 1. stationery matches no
		// reference type, so it is dropped.
		assertEquals(Arrays.asList(0, 1, 4, 5), capabilities.getAvailablePaperSizes());
		assertEquals(Arrays.asList(0, 1), capabilities.getAvailablePaperTypes());
		assertEquals(Arrays.asList("PCL"), capabilities.getAvailableLanguages());
		assertFalse(capabilities.isPdfSupported());
		// An unknown handle gives null, not an exception.
		assertNull(host.capabilities(99));
	}

	@Test
	public void printerStatusIsIdleThenRunning() throws Exception {
		int handle = open("printer");
		assertEquals(1, (int) host.call(() -> service.getPrinterStatus(handle)));
		print(handle, new PluginHost.PrintResponses(), folder.newFile().getPath());
		// WPrintService reports print-state-running while the job is open, and an unknown handle
		// gives status 0.
		assertEquals(2, (int) host.call(() -> service.getPrinterStatus(handle)));
		assertEquals(0, (int) host.call(() -> service.getPrinterStatus(99)));
	}

	@Test
	public void printReportsEachPageAndTheEnd() throws Exception {
		int handle = open("printer");
		PluginHost.PrintResponses callback = new PluginHost.PrintResponses();
		int job = print(handle, callback, folder.newFile().getPath(), folder.newFile().getPath());
		assertTrue(job > 0);
		// 3 × 5000 = 15000 ms of looper time covers both 5000 ms pages with time to spare.
		host.advance(3 * WPrintService.PAGE_TIME);
		assertEquals(Arrays.asList("0:0", "1:2", "2:1", "4:1", "2:2", "4:2", "5:2"), milestones(callback));
		assertTrue(callback.has(3));
		// the client stays bound, so its printer handle outlasts the quit delay after the last job
		host.advance(20000);
		assertTrue(print(handle, callback, folder.newFile().getPath()) > 0);
		// An unknown handle gives job 0, and the callback gets no responses for it.
		assertEquals(0, print(99, callback, folder.newFile().getPath()));
	}

	@Test
	public void cancelEndsTheRunningJob() throws Exception {
		int handle = open("printer");
		PluginHost.PrintResponses callback = new PluginHost.PrintResponses();
		int job = print(handle, callback, folder.newFile().getPath());
		// WPrintService answers the cancel and sends the job-cancelled result at once, so call's
		// final drain has already delivered 6:0 when this returns. Page 1 had started (2:1) before
		// the cancel, and an unknown job gives 0.
		assertEquals(1, (int) host.call(() -> service.cancel(handle, job)));
		assertEquals(Arrays.asList("0:0", "1:1", "2:1", "6:0"), milestones(callback));
		assertEquals(0, (int) host.call(() -> service.cancel(handle, 99)));
	}
}
