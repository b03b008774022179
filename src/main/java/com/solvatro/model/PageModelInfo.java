/*
 * Holds a bitmap, a word, an imgSvg string and an int id, and makes them Parcelable so they can be
 * passed between Android components. writeToParcel and CREATOR.createFromParcel must stay
 * symmetric. The no-argument constructor lets the creator fill the fields one by one.
 */
package com.solvatro.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class PageModelInfo implements Parcelable {
	public Bitmap newBitmap;
	public String word;
	public String imgSvg;
	public int id;

	/**
	 * Leaves imgSvg null and id 0. Parcel.writeString accepts null, so such an object can still be
	 * parceled.
	 */
	public PageModelInfo(Bitmap containBitmap, String str) {
		this.newBitmap = containBitmap;
		this.word = str;
	}

	public PageModelInfo(Bitmap containBitmap, String str, String imgSvg) {
		this.newBitmap = containBitmap;
		this.word = str;
		this.imgSvg = imgSvg;
	}

	public PageModelInfo(Bitmap containBitmap, String str, String imgSvg, int id) {
		this.newBitmap = containBitmap;
		this.word = str;
		this.imgSvg = imgSvg;
		this.id = id;
	}

	public static final Parcelable.Creator<PageModelInfo> CREATOR = new Creator<PageModelInfo>() {

		// Parcel calls this when it reads an array of this type. Every slot starts out null.
		public PageModelInfo[] newArray(int size) {
			return new PageModelInfo[size];
		}

		@Override
		public PageModelInfo createFromParcel(Parcel source) {
			// Fields must be read in the order writeToParcel writes them: word, imgSvg, id, then the
			// bitmap.
			PageModelInfo pb = new PageModelInfo();
			pb.word = source.readString();
			pb.imgSvg = source.readString();
			pb.id = source.readInt();
			pb.newBitmap = Bitmap.CREATOR.createFromParcel(source);
			return pb;
		}
	};

	public PageModelInfo() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(word);
		parcel.writeString(imgSvg);
		parcel.writeInt(id);
		// newBitmap is dereferenced here, so it must be set before parceling. Writing it last lets
		// the creator read it after the id.
		newBitmap.writeToParcel(parcel, 0);
	}
}
