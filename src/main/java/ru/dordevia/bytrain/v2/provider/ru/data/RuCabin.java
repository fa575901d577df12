/*
 * Builds one railway car from a JSON car object and passes it between Android components as a
 * Parcelable. The JSON constructor reads the plain fields and normalises the type label through
 * Corrector. It then turns the car's seats list into a SparseArray of free-seat counts, sized by
 * the type's position in the inherited CABIN_TYPES list. Parcel writing and reading must keep the
 * same field order, after the superclass's own fields.
 */
package ru.dordevia.bytrain.v2.provider.ru.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dordevia.bytrain.v2.data.Cabin;

public class RuCabin extends Cabin {
	private static final String LUX_TYPE = "lux.cabin.type";
	private static final String SEATS_ALL_TYPE = "undef";
	private static final String SEATS_TOP_TYPE = "up";
	private static final String SEATS_BOTTOM_TYPE = "dn";
	private static final String SEATS_TOP_SIDE_TYPE = "lup";
	private static final String SEATS_BOTTOM_SIDE_TYPE = "ldn";
	private static final String SEATS_LUX_KUPE = "kupe";
	/**
	 * Rebuilds instances through the private Parcel constructor, so the subclass fields come back
	 * along with the base ones.
	 */
	public static final Parcelable.Creator<Cabin> CREATOR = new Parcelable.Creator<Cabin>() {
		@Override
		public Cabin createFromParcel(Parcel source) {
			return new RuCabin(source);
		}

		@Override
		public Cabin[] newArray(int size) {
			return new RuCabin[size];
		}
	};
	private String classTypeId;
	private String classType;
	private boolean isVip;
	private String letter;
	private String carrierGroupId;
	private boolean elReg;
	private boolean conferenceRoomFlag;
	private boolean isDeferredPayment;

	public RuCabin(JSONObject json) throws JSONException {
		number = json.getString("cnumber");
		type = Corrector.correct(json.getString("type"));
		// A missing or null tariff2 yields the text null, which makes the price fall back to the
		// plain tariff field.
		String secondPrice = json.optString("tariff2", "null");
		if (secondPrice.equals("null"))
			secondPrice = json.getString("tariff");
		price = secondPrice;
		// Takes the corrected type, so the slot count is looked up with the same label that is
		// stored in type.
		seats = getSeatsArray(json, type);
		seatsLink = json.getString("places");
		isVip = json.getBoolean("bVip");
		letter = json.getString("letter");
		classType = json.getString("clsType");
		classTypeId = json.getString("ctypei");
		carrierGroupId = json.getString("carrierId");
		elReg = json.getBoolean("elReg");
		conferenceRoomFlag = json.getBoolean("conferenceRoomFlag");
		isDeferredPayment = json.getBoolean("deferredPayment");
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
	 * mirrored in the other.
	 */
	private RuCabin(Parcel parcel) {
		super(parcel);
		isVip = parcel.readInt() == 1;
		letter = parcel.readString();
		classType = parcel.readString();
		classTypeId = parcel.readString();
		carrierGroupId = parcel.readString();
		elReg = parcel.readInt() == 1;
		conferenceRoomFlag = parcel.readInt() == 1;
		isDeferredPayment = parcel.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeInt(isVip ? 1 : 0);
		parcel.writeString(letter);
		parcel.writeString(classType);
		parcel.writeString(classTypeId);
		parcel.writeString(carrierGroupId);
		parcel.writeInt(elReg ? 1 : 0);
		parcel.writeInt(conferenceRoomFlag ? 1 : 0);
		parcel.writeInt(isDeferredPayment ? 1 : 0);
	}

	/**
	 * Starts from a zero-filled array sized for the cabin type. It fills slot 0 with bottom or
	 * undefined seats, 1 with top, 2 with bottom side and 3 with top side. append on an existing
	 * key overwrites it. Example: a four-slot type with seats dn free 5 and up free 3 gives 5, 3,
	 * 0, 0.
	 */
	private SparseArray<String> getSeatsArray(JSONObject cabinJson, String CabinType) throws JSONException {
		SparseArray<String> seats = getEmptySeatsArray(CabinType);
		JSONArray seatsJson = cabinJson.getJSONArray("seats");
		for (int i = 0; i < seatsJson.length(); i++) {
			JSONObject seatJson = seatsJson.getJSONObject(i);
			String type = seatJson.getString("type");
			String freeSeats = seatJson.getString("free");
			// A kupe entry throws away everything gathered so far and leaves a single slot holding
			// its count.
			if (SEATS_LUX_KUPE.equals(type)) {
				seats = getEmptySeatsArray(LUX_TYPE);
				seats.append(0, freeSeats);
			} else if (SEATS_BOTTOM_TYPE.equals(type) || SEATS_ALL_TYPE.equals(type)) {
				seats.append(0, freeSeats);
			} else if (SEATS_TOP_TYPE.equals(type)) {
				seats.append(1, freeSeats);
			} else if (SEATS_BOTTOM_SIDE_TYPE.equals(type)) {
				seats.append(2, freeSeats);
			} else if (SEATS_TOP_SIDE_TYPE.equals(type)) {
				seats.append(3, freeSeats);
			}
		}
		return seats;
	}

	/**
	 * Returns count slots, each holding the text 0. A count of -1 for an unknown type leaves the
	 * loop with nothing to add.
	 */
	private SparseArray<String> getEmptySeatsArray(String type) {
		final String EMPTY = "0";
		int count = getSeatsCount(type);
		SparseArray<String> seats = new SparseArray<String>(count);
		for (int i = 0; i < count; i++) {
			seats.append(i, EMPTY);
		}
		return seats;
	}

	/**
	 * Maps the type's index in CABIN_TYPES to a slot count: positions 0 and 1 get 1, position 2
	 * gets 4, positions 3 to 5 get 2, and the lux marker gets 1. Any other type stays at -1.
	 */
	private int getSeatsCount(String type) {
		int count = -1;
		switch (CABIN_TYPES.indexOf(type)) {
		case 0:
		case 1:
			count = 1;
			break;
		case 2:
			count = 4;
			break;
		case 3:
		case 4:
		case 5:
			count = 2;
			break;
		}
		if (LUX_TYPE.equals(type))
			count = 1;
		return count;

	}

	public boolean isVip() {
		return isVip;
	}

	public String getClassType() {
		return classType;
	}

	public String getClassTypeId() {
		return classTypeId;
	}

	public String getLetter() {
		return letter;
	}

	public String getCarrierGroupId() {
		return carrierGroupId;
	}

	public boolean isElReg() {
		return elReg;
	}

	public boolean isConferenceRoomFlag() {
		return conferenceRoomFlag;
	}

	public boolean isDeferredPayment() {
		return isDeferredPayment;
	}

	/**
	 * True for VIP cabins that have no slot 1. That happens when the array has a single slot and
	 * no top seats were appended to it.
	 */
	@Override
	public boolean isLuxKupe() {
		return isVip && seats.get(1) == null;
	}

	/**
	 * Expands short type labels into full labels; values not in the map pass through unchanged.
	 */
	private static final class Corrector {
		private static final Map<String, String> corrector = new HashMap<String, String>(3) {
			{
				put("Сид", "Сидячий");
				put("Купе", "Купейный");
				put("Плац", "Плацкартный");
				put("Люкс", "СВ");
			}
		};

		public static String correct(String value) {
			return corrector.containsKey(value) ? corrector.get(value) : value;
		}
	}
}
