/*
 * Stand-in: the host app's PrintSettings parcelable (outside code that can't be had): the files to
 * print and the settings a host fills in, as PrintService reads them.
 */
package com.sec.android.app.mobileprint.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Holds the content file list and six int settings, with copies starting at 1 when built empty.
 * The Parcel constructor reads the fields in the order writeToParcel writes them, and
 * setContentList keeps the given list itself rather than a copy.
 */
public class PrintSettings implements Parcelable {
	private ArrayList<String> mContentList = new ArrayList<String>();
	private int mColorType;
	private int mDuplexType;
	private int mCopies = 1;
	private int mPaperSize;
	private int mPaperType;
	private int mOrientationType;

	public PrintSettings() {
	}

	private PrintSettings(Parcel in) {
		mContentList = in.createStringArrayList();
		mColorType = in.readInt();
		mDuplexType = in.readInt();
		mCopies = in.readInt();
		mPaperSize = in.readInt();
		mPaperType = in.readInt();
		mOrientationType = in.readInt();
	}

	public ArrayList<String> getContentList() {
		return mContentList;
	}

	public void setContentList(ArrayList<String> contentList) {
		mContentList = contentList;
	}

	public int getColorType() {
		return mColorType;
	}

	public void setColorType(int colorType) {
		mColorType = colorType;
	}

	public int getDuplexType() {
		return mDuplexType;
	}

	public void setDuplexType(int duplexType) {
		mDuplexType = duplexType;
	}

	public int getCopies() {
		return mCopies;
	}

	public void setCopies(int copies) {
		mCopies = copies;
	}

	public int getPaperSize() {
		return mPaperSize;
	}

	public void setPaperSize(int paperSize) {
		mPaperSize = paperSize;
	}

	public int getPaperType() {
		return mPaperType;
	}

	public void setPaperType(int paperType) {
		mPaperType = paperType;
	}

	public int getOrientationType() {
		return mOrientationType;
	}

	public void setOrientationType(int orientationType) {
		mOrientationType = orientationType;
	}

	@Override
	public String toString() {
		return "PrintSettings{files=" + mContentList + ", color=" + mColorType + ", duplex=" + mDuplexType
				+ ", copies=" + mCopies + ", paperSize=" + mPaperSize + ", paperType=" + mPaperType
				+ ", orientation=" + mOrientationType + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringList(mContentList);
		out.writeInt(mColorType);
		out.writeInt(mDuplexType);
		out.writeInt(mCopies);
		out.writeInt(mPaperSize);
		out.writeInt(mPaperType);
		out.writeInt(mOrientationType);
	}

	public static final Parcelable.Creator<PrintSettings> CREATOR = new Parcelable.Creator<PrintSettings>() {
		public PrintSettings createFromParcel(Parcel in) {
			return new PrintSettings(in);
		}

		public PrintSettings[] newArray(int size) {
			return new PrintSettings[size];
		}
	};
}
