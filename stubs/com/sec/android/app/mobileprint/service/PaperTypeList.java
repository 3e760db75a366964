/*
 * Stand-in: the host app's PaperTypeList parcelable (outside code that can't be had): paper type
 * names in the order they are added.
 */
package com.sec.android.app.mobileprint.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PaperTypeList implements Parcelable {
	private final ArrayList<String> mNames = new ArrayList<String>();

	public PaperTypeList() {
	}

	private PaperTypeList(Parcel in) {
		in.readStringList(mNames);
	}

	public void addPaper(String name) {
		mNames.add(name);
	}

	public int size() {
		return mNames.size();
	}

	public String getName(int index) {
		return mNames.get(index);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringList(mNames);
	}

	public static final Parcelable.Creator<PaperTypeList> CREATOR = new Parcelable.Creator<PaperTypeList>() {
		public PaperTypeList createFromParcel(Parcel in) {
			return new PaperTypeList(in);
		}

		public PaperTypeList[] newArray(int size) {
			return new PaperTypeList[size];
		}
	};
}
