// Stand-in: the host app's print plug-in interface (outside code that can't be had), written from
// the calls that PrintService makes.
package com.sec.android.app.mobileprint.service;

parcelable PaperSizeList;
