/*
 * Groups the carriages of one train that share a price string and totals their seats. Incoming
 * carriages are merged by equality, so a repeated carriage adds to the seat counts instead of
 * adding a row. The list can be sorted by numeric carriage number. When the object is restored
 * from a parcel, the concrete carriage class comes from the provider type BackgroundService
 * reports at that moment.
 */
package ru.dordevia.bytrain.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.dordevia.bytrain.v2.provider.by.data.ByCabin;
import ru.dordevia.bytrain.v2.provider.ru.data.RuCabin;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.lifetools.data.AbstractData;

public class CabinPrice extends AbstractData {
	private String price;
	private List<Cabin> cabins;
	
	public CabinPrice(String price, List<Cabin> cabins) {
		this.price = price;
		this.cabins = cabins;
	}

	private CabinPrice(Parcel source) {
		price = source.readString();
		// The creator must match the subclass that was written. It is chosen from the current
		// provider, so restoring assumes the provider is the same one that was active when the
		// object was written.
		cabins = readList(source, BackgroundService.getProviderType().equals(ProviderType.RUSSIA) ? RuCabin.CREATOR : ByCabin.CREATOR);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(price);
		writeList(dest, cabins);
	}
	
	public String getPrice() {
		return price;
	}
	
	public List<Cabin> getCabins() {
		return cabins;
	}
	
	public int getCabinCount() {
		return cabins.size();
	}
	
	public int getSeatsCount() {
		int result = 0;
		for (Cabin cabin : cabins)
			result += cabin.getTotalSeatsCount();
		return result;
	}
	
	/**
	 * A new carriage equal to an existing one (same number, type and price) has its seat counts
	 * added to that one; otherwise it is appended.
	 */
	public void addCabins(List<Cabin> newCabins) {
		for (Cabin newCabin : newCabins) {
			int position = cabins.indexOf(newCabin);
			if (position == -1)
				cabins.add(newCabin);
			else
				cabins.get(position).addSeats(newCabin.getSeats());
		}
	}
	
	public boolean hasSeats(int type) {
		for (Cabin cabin : cabins)
			if (cabin.hasSeats(type))
				return true;
		return false;
	}
	
	public void sortCabins() {
		Collections.sort(cabins, new Comparator<Cabin>() {
			@Override
			public int compare(Cabin lhs, Cabin rhs) {
				// Numbers are compared as integers, so "2" sorts before "10".
				return Integer.valueOf(lhs.getNumber()).intValue() - Integer.valueOf(rhs.getNumber()).intValue();
			}
		});
	}
	
	public boolean hasLuxKupe(){
		for (Cabin cabin : cabins) {
			if(cabin.isLuxKupe()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * After trimming, the price must start with a digit other than 0. For example, " 150" passes,
	 * while "0.5", an empty string and null fail.
	 */
	public static boolean isPriceCorrect(String price) {
		if(price == null || price.trim().isEmpty())
			return false;
		char firstChar = price.trim().charAt(0);
		return Character.isDigit(firstChar) && firstChar != '0';
	}
	
	public static final Parcelable.Creator<CabinPrice> CREATOR = new Parcelable.Creator<CabinPrice>() {
		
		@Override
		public CabinPrice[] newArray(int size) {
			return new CabinPrice[size];
		}
		
		@Override
		public CabinPrice createFromParcel(Parcel source) {
			return new CabinPrice(source);
		}
	};
}
