/*
 * Stand-in: the host app's Capabilities parcelable (outside code that can't be had), holding what
 * PrintService sets and what a host reads back.
 */
package com.sec.android.app.mobileprint.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a colour type, a duplex type, a PDF flag and lists of paper sizes, paper types and
 * languages. The Parcel constructor must read the fields in the same order writeToParcel writes
 * them, and the getters hand back the live lists, not copies.
 */
public class Capabilities implements Parcelable {
	private int mColorType;
	private int mDuplexType;
	private boolean mPdfSupported;
	private final ArrayList<Integer> mPaperSizes = new ArrayList<Integer>();
	private final ArrayList<Integer> mPaperTypes = new ArrayList<Integer>();
	private final ArrayList<String> mLanguages = new ArrayList<String>();

	public Capabilities() {
	}

	private Capabilities(Parcel in) {
		mColorType = in.readInt();
		mDuplexType = in.readInt();
		mPdfSupported = in.readInt() != 0;
		in.readList(mPaperSizes, null);
		in.readList(mPaperTypes, null);
		in.readStringList(mLanguages);
	}

	public void setColorType(int colorType) {
		mColorType = colorType;
	}

	public int getColorType() {
		return mColorType;
	}

	public void setDuplexType(int duplexType) {
		mDuplexType = duplexType;
	}

	public int getDuplexType() {
		return mDuplexType;
	}

	public void setPdfSupported(boolean pdfSupported) {
		mPdfSupported = pdfSupported;
	}

	public boolean isPdfSupported() {
		return mPdfSupported;
	}

	public void addAvaliablePaperSize(int paperSize) {
		mPaperSizes.add(paperSize);
	}

	public List<Integer> getAvailablePaperSizes() {
		return mPaperSizes;
	}

	public void addAvaliablePaperType(int paperType) {
		mPaperTypes.add(paperType);
	}

	public List<Integer> getAvailablePaperTypes() {
		return mPaperTypes;
	}

	public void addAvaliableLanguage(String language) {
		mLanguages.add(language);
	}

	public List<String> getAvailableLanguages() {
		return mLanguages;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mColorType);
		out.writeInt(mDuplexType);
		out.writeInt(mPdfSupported ? 1 : 0);
		out.writeList(mPaperSizes);
		out.writeList(mPaperTypes);
		out.writeStringList(mLanguages);
	}

	public static final Parcelable.Creator<Capabilities> CREATOR = new Parcelable.Creator<Capabilities>() {
		public Capabilities createFromParcel(Parcel in) {
			return new Capabilities(in);
		}

		public Capabilities[] newArray(int size) {
			return new Capabilities[size];
		}
	};
}
