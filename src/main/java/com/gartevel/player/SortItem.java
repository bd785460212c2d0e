/*
 * Writes its two fields to a Parcel and rebuilds them through CREATOR, so it can travel in intent
 * extras.
 */
package com.gartevel.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A name and id pair that travels to the sort and delete screens.
 */
public class SortItem implements Parcelable {
	public String name;
	public int id;

	public SortItem(String name, int id) {
		this.name = name;
		this.id = id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel: string, then int.
		dest.writeString(name);
		dest.writeInt(id);
	}

	public static final Parcelable.Creator<SortItem> CREATOR = new Parcelable.Creator<SortItem>() {
		public SortItem createFromParcel(Parcel in) {
			return new SortItem(in.readString(), in.readInt());
		}

		public SortItem[] newArray(int size) {
			return new SortItem[size];
		}
	};
}
