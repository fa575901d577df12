/*
 * A Cabin that also carries a two-byte index, written to the Parcel after the base Cabin fields
 * and read back in the same order.
 */
package ru.dordevia.bytrain.v2.provider.by.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import ru.dordevia.bytrain.v2.data.Cabin;

public class ByCabin extends Cabin {
	
	public static final Parcelable.Creator<Cabin> CREATOR = new Parcelable.Creator<Cabin>() {
		@Override
		public Cabin createFromParcel(Parcel source) {
			return new ByCabin(source);
		}
		
		@Override
		public Cabin[] newArray(int size) {
			return new ByCabin[size];
		}
	};
	
	/**
	 * Element 0 is the position of the cabin's table on the page and element 1 is its row in that
	 * table. It stays {-1,-1} when the row has no buy input. AbstractAccountTask builds the
	 * button1 id from these two values.
	 */
	private byte[] index = {-1,-1};
	
	private ByCabin(Parcel parcel) {
		super(parcel);
		// The index is read after super(parcel) because writeToParcel writes it after the base
		// fields. The array it is read into is the existing two-byte array, so the parcel must
		// hold an array of that same length.
		parcel.readByteArray(index);
	}
	
	public ByCabin(byte[] index, String number, String type, String price, SparseArray<String> seats, String seatsLink) {
		this.index = index;
		this.number = number;
		this.type = type;
		this.price = price;
		this.seats = seats;
		this.seatsLink = seatsLink;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeByteArray(index);
	}

	public byte[] getIndex() {
		return index;
	}
}
