/*
 * Base model of one carriage in a train offer: its number, type, price, free-seat counts by berth
 * position, and a link for seat details. Seat counts are kept as strings in a SparseArray keyed by
 * the four SEATS_ constants, and they become numbers only when summed, so an absent or non-numeric
 * entry counts as zero. Subclasses reuse the parcel constructor and writeToParcel, which must keep
 * the same field order. equals and hashCode on number, type and price let CabinPrice find a
 * duplicate carriage and merge it through addSeats.
 */
package ru.dordevia.bytrain.v2.data;

import android.os.Parcel;
import android.util.SparseArray;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.lifetools.data.AbstractData;

public abstract class Cabin extends AbstractData implements Constants {
    /**
     * These are the keys of the seats array. addSeats relies on them running from 0 to
     * SEATS_TOP_SIDE with no gaps.
     */
    public static final int SEATS_BOTTOM = 0, SEATS_TOP = 1, SEATS_BOTTOM_SIDE = 2, SEATS_TOP_SIDE = 3;

    protected String number;
    protected String type;
    protected String price;
    protected String seatsLink;
    protected SparseArray<String> seats;

    protected Cabin() {
    }

    protected Cabin(Parcel source) {
        number = source.readString();
        type = source.readString();
        price = source.readString();
        // All four positions are appended in key order, so a parcelled cabin always has every key,
        // though a value may be null.
        seats = new SparseArray<String>();
        seats.append(SEATS_BOTTOM, source.readString());
        seats.append(SEATS_TOP, source.readString());
        seats.append(SEATS_BOTTOM_SIDE, source.readString());
        seats.append(SEATS_TOP_SIDE, source.readString());
        seatsLink = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(type);
        dest.writeString(price);
        dest.writeString(seats.get(SEATS_BOTTOM));
        dest.writeString(seats.get(SEATS_TOP));
        dest.writeString(seats.get(SEATS_BOTTOM_SIDE));
        dest.writeString(seats.get(SEATS_TOP_SIDE));
        dest.writeString(seatsLink);
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    public String getNumberAndType() {
        return new StringBuilder(String.valueOf(number)).append(" ").append(type).toString();
    }

    public String getPrice() {
        return price;
    }

    public int getSeatsCount(int position) {
        return getCount(seats.get(position));
    }

    public int getTotalSeatsCount() {
        return getSeatsCount(SEATS_BOTTOM) + getSeatsCount(SEATS_TOP)
                + getSeatsCount(SEATS_BOTTOM_SIDE)
                + getSeatsCount(SEATS_TOP_SIDE);
    }

    /**
     * True when the position has any entry, even "0"; the count itself is not parsed.
     */
    public boolean hasSeats(int seatsType) {
        return seats.get(seatsType) != null;
    }

    public String getSeatsLink() {
        return seatsLink;
    }

    public SparseArray<String> getSeats() {
        return seats;
    }

    /**
     * For each position, adds the incoming count to the current one and stores the sum as a
     * string, so "3" plus "2" becomes "5". A position whose new count is zero or unparsable is
     * left unchanged.
     */
    public void addSeats(SparseArray<String> newSeats) {
        for (int i = 0; i <= SEATS_TOP_SIDE; i++) {
            int seatCount = getSeatsCount(i);
            int newSeatCount = getCount(newSeats.get(i));
            if (newSeatCount != 0) {
                seats.append(i, seatCount + newSeatCount + "");
            }
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
     * both yield 0.
     */
    private int getCount(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    public boolean hasSeats() {
        return !seatsLink.isEmpty();
    }

    public boolean hasSeatsParams() {
        int type = CABIN_TYPES.indexOf(this.type);
        return type == 2 || type == 3;
    }

    public boolean hasInSameCompartmentCheck() {
        // An unknown type gives an index of -1. That value passes this check, while hasSeatsParams
        // returns false for it.
        int type = CABIN_TYPES.indexOf(this.type);
        return type != 0 && type != 1;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null) {
            Cabin cabin = (Cabin) o;
            // Carriages with the same number, type and price count as one. CabinPrice.addCabins
            // depends on this through List.indexOf.
            return number.equals(cabin.number) && type.equals(cabin.type) && price.equals(cabin.price);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return number.hashCode() ^ type.hashCode() ^ price.hashCode();
    }

    /**
     * This default is false. Subclasses may return true, and CabinPrice.hasLuxKupe reports that.
     */
    public boolean isLuxKupe() {
        return false;
    }
}
