/*
 * Stand-in: the host app's PaperSizeList parcelable (outside code that can't be had): paper names
 * with their pixel sizes, in the order they are added.
 */
package com.sec.android.app.mobileprint.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Keeps three parallel lists that each grow by one entry per addPaper call, so one index gives one
 * paper's name, width and height. The Parcel constructor must read the lists in the order
 * writeToParcel writes them.
 */
public class PaperSizeList implements Parcelable {
	private final ArrayList<String> mNames = new ArrayList<String>();
	private final ArrayList<Integer> mWidths = new ArrayList<Integer>();
	private final ArrayList<Integer> mHeights = new ArrayList<Integer>();

	public PaperSizeList() {
	}

	private PaperSizeList(Parcel in) {
		in.readStringList(mNames);
		in.readList(mWidths, null);
		in.readList(mHeights, null);
	}

	public void addPaper(String name, int width, int height) {
		mNames.add(name);
		mWidths.add(width);
		mHeights.add(height);
	}

	public int size() {
		return mNames.size();
	}

	public String getName(int index) {
		return mNames.get(index);
	}

	public int getWidth(int index) {
		return mWidths.get(index);
	}

	public int getHeight(int index) {
		return mHeights.get(index);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringList(mNames);
		out.writeList(mWidths);
		out.writeList(mHeights);
	}

	public static final Parcelable.Creator<PaperSizeList> CREATOR = new Parcelable.Creator<PaperSizeList>() {
		public PaperSizeList createFromParcel(Parcel in) {
			return new PaperSizeList(in);
		}

		public PaperSizeList[] newArray(int size) {
			return new PaperSizeList[size];
		}
	};
}
