// Stand-in: the host app's print plug-in interface (outside code that can't be had), written from
// the calls that PrintService makes.
package com.sec.android.app.mobileprint.service;

import com.sec.android.app.mobileprint.service.Capabilities;
import com.sec.android.app.mobileprint.service.ICapabilitiesCallback;
import com.sec.android.app.mobileprint.service.IPrintCallback;
import com.sec.android.app.mobileprint.service.PaperSizeList;
import com.sec.android.app.mobileprint.service.PaperTypeList;
import com.sec.android.app.mobileprint.service.PrintSettings;

interface IPrintService {
    int print(int handle, in PrintSettings printSettings, IPrintCallback callback);
    boolean isSupportedPrinter(int connectType, String destination, String modelName);
    boolean isUsbPrintingSupport();
    String getVendorName();
    PaperTypeList getReferencePaperTypeList();
    PaperSizeList getReferencePaperSizeList();
    int getPrinterStatus(int handle);
    void getCapabilities(int handle, ICapabilitiesCallback callback);
    int getAPILevel();
    int createPrinterInstance(int connectType, String destination, String modelName);
    int cancel(int handle, int callbackHandle);
}
