/*
 * Runs one whole printing session against PrintService bound to WPrintService and prints every
 * answer. The printer, connect type, model, file list and print settings come from system
 * properties, each with a default. The session queries the plug-in's identity and reference paper
 * lists, opens a printer handle, and reads its status and capabilities. It then prints with a
 * callback that echoes each responsePrint, advancing looper time until a closing notification
 * arrives, and can cancel once. Finally it unbinds and reports whether the service stopped itself
 * once its quit delay had passed.
 */
package com.android.wfds.printplugin;

import static org.robolectric.Shadows.shadowOf;

import com.sec.android.app.mobileprint.service.Capabilities;
import com.sec.android.app.mobileprint.service.IPrintService;
import com.sec.android.app.mobileprint.service.PaperSizeList;
import com.sec.android.app.mobileprint.service.PaperTypeList;
import com.sec.android.app.mobileprint.service.PrintSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The example: does the host app's part. It binds PrintService, runs each job with the input given
 * as -D properties and prints what comes back. Run it with: mvn -q test -Dtest=PrintPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintPluginExample {
	private static String property(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	private static int number(String name, int defaultValue) {
		// Integer.parseInt throws NumberFormatException for a non-numeric -D value, which fails
		// the run.
		return Integer.parseInt(property(name, String.valueOf(defaultValue)));
	}

	@Test
	public void run() throws Exception {
		// Sends android.util.Log output to standard output, including the request lines
		// WPrintService logs.
		ShadowLog.stream = System.out;
		final String printer = property("printer", "127.0.0.1");
		final int connectType = number("connectType", 1);
		final String model = property("model", "Stand-in printer");
		final PrintSettings settings = new PrintSettings();
		String files = property("files", "pom.xml,README.md");
		// An empty property must become an empty list, because "".split(",") gives one empty name
		// and so one unreadable page. The default gives two files, so two pages.
		settings.setContentList(new ArrayList<String>(files.isEmpty()
				? Arrays.<String>asList() : Arrays.asList(files.split(","))));
		settings.setCopies(number("copies", 1));
		settings.setColorType(number("color", 1));
		settings.setDuplexType(number("duplex", 0));
		settings.setPaperSize(number("paperSize", 0));
		settings.setPaperType(number("paperType", 0));
		settings.setOrientationType(number("orientation", 1));
		boolean cancel = Boolean.parseBoolean(property("cancel", "false"));

		PluginHost host = new PluginHost();
		final IPrintService service = host.service;
		System.out.println("vendor name: " + host.call(() -> service.getVendorName()));
		System.out.println("API level: " + host.call(() -> service.getAPILevel()));
		System.out.println("USB printing support: " + host.call(() -> service.isUsbPrintingSupport()));
		System.out.println("isSupportedPrinter: "
				+ host.call(() -> service.isSupportedPrinter(connectType, printer, model)));
		PaperSizeList sizes = host.call(() -> service.getReferencePaperSizeList());
		for (int i = 0; i < sizes.size(); i++) {
			System.out.println("paper size " + i + ": " + sizes.getName(i) + " " + sizes.getWidth(i) + "x"
					+ sizes.getHeight(i));
		}
		PaperTypeList types = host.call(() -> service.getReferencePaperTypeList());
		for (int i = 0; i < types.size(); i++) {
			System.out.println("paper type " + i + ": " + types.getName(i));
		}
		// The tests show 0 here for a connect type other than 1, and later calls with that handle
		// then fail.
		final int handle = host.call(() -> service.createPrinterInstance(connectType, printer, model));
		System.out.println("createPrinterInstance: " + handle);
		System.out.println("printer status: " + host.call(() -> service.getPrinterStatus(handle)));
		Capabilities capabilities = host.capabilities(handle);
		System.out.println("capabilities: " + (capabilities == null ? "null"
				: "colour " + capabilities.getColorType() + ", duplex " + capabilities.getDuplexType()
						+ ", paper sizes " + capabilities.getAvailablePaperSizes()
						+ ", paper types " + capabilities.getAvailablePaperTypes()
						+ ", languages " + capabilities.getAvailableLanguages()
						+ ", PDF " + capabilities.isPdfSupported()));

		final PluginHost.PrintResponses callback = new PluginHost.PrintResponses() {
			@Override
			public void responsePrint(int job, int notification, int value) {
				System.out.println("responsePrint(" + job + ", " + notification + ", " + value + ")");
				// super records the response, so has and ended still see it after it is printed.
				super.responsePrint(job, notification, value);
			}
		};
		final int job = host.call(() -> service.print(handle, settings, callback));
		System.out.println("print: job " + job);
		// print returns 0 for an unknown handle, as PrintServiceTest shows, so the wait loop is
		// skipped.
		if (job > 0) {
			System.out.println("printer status while printing: "
					+ host.call(() -> service.getPrinterStatus(handle)));
			// Each pass moves 500 ms of looper time; with the two default files at 5000 ms each,
			// the job ends after about 20 passes.
			while (!callback.ended()) {
				host.advance(500);
				// Cancelling waits for a response with notification 2; the tests see 2:1 when page
				// 1 starts. Resetting cancel ensures the request is sent only once.
				if (cancel && callback.has(2)) {
					cancel = false;
					System.out.println("cancel: " + host.call(() -> service.cancel(handle, job)));
				}
			}
		}

		host.controller.unbind();
		// 20001 ms is just past the 20 s that PrintServiceTest shows the service waits after the
		// last unbind before stopping itself.
		host.advance(20001);
		System.out.println("stopped itself 20 s after unbind: "
				+ shadowOf(host.controller.get()).isStoppedBySelf());
		host.controller.destroy();
	}
}
