/*
 * Holds one carriage class of a train: its type label, a summary price string, a free-seat count,
 * and a list of CabinPrice groups. An instance is built directly, from a JSON object whose type
 * label goes through a small lookup map, or from a parcel. addCabinPrice merges groups whose price
 * strings are equal, and sortCabins orders the groups by price and then each group's carriages by
 * number. isEmpty treats an instance as having no data when both the seat count and the price
 * string are empty.
 */
package ru.dordevia.bytrain.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.lifetools.data.AbstractData;

public class CabinType extends AbstractData implements Constants {
    private String type;
    private String pricesStr;
    private String seatsCount;
    /**
     * Starts empty, so addCabinPrice works on instances built by either public constructor.
     */
    private List<CabinPrice> pricesList = new ArrayList<CabinPrice>();

    public final static CabinType EMPTY = new CabinType("", "", "");
    public final static CabinType RLE = new CabinType("", "\u221E", "");

    public CabinType(String type, String maxCount, String price) {
        this.type = type;
        this.seatsCount = maxCount;
        this.pricesStr = price;
    }

    public CabinType(JSONObject source) throws JSONException {
        // A label that is a key of the corrector map is replaced by its mapped value; any other
        // label is kept unchanged.
        type = corrector.correct(source.getString("type"));
        // A fixed suffix character is appended to the tariff text from JSON.
        pricesStr = source.getString("tariff") + "\u0440";
        seatsCount = source.getString("freeSeats");
    }

    private CabinType(Parcel source) {
        type = source.readString();
        pricesStr = source.readString();
        // The read order here differs from the declaration order, but it matches writeToParcel,
        // which is what matters.
        pricesList = readList(source, CabinPrice.CREATOR);
        seatsCount = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(pricesStr);
        writeList(dest, pricesList);
        dest.writeString(seatsCount);
    }

    public String getType() {
        return type;
    }

    public String getPricesStr() {
        return pricesStr;
    }

    public List<CabinPrice> getPricesList() {
        return pricesList;
    }

    public String getSeatsCount() {
        return seatsCount;
    }

    /**
     * Prices are matched by exact string. A match absorbs the new group's carriages through
     * CabinPrice.addCabins; otherwise the group is appended.
     */
    public void addCabinPrice(CabinPrice newCabinPrice) {
        for (CabinPrice cabinPrice : pricesList) {
            if (cabinPrice.getPrice().equals(newCabinPrice.getPrice())) {
                cabinPrice.addCabins(newCabinPrice.getCabins());
                return;
            }
        }
        pricesList.add(newCabinPrice);
    }

    public void sortCabins() {
        Collections.sort(pricesList, new Comparator<CabinPrice>() {
            @Override
            public int compare(CabinPrice lhs, CabinPrice rhs) {
                String lprice = lhs.getPrice();
                String rprice = rhs.getPrice();
                Matcher lMatcher = PATTERN_FLOAT_LIMITED.matcher(lprice);
                Matcher rMatcher = PATTERN_FLOAT_LIMITED.matcher(rprice);
                // When both prices match PATTERN_FLOAT_LIMITED, values below 1 go after values of
                // 1 or more, and other pairs compare numerically. For example, 0.5 against 12
                // returns 1, so 0.5 sorts last.
                if (lMatcher.find() && rMatcher.find()) {
                    float lPrice = Float.parseFloat(lMatcher.group());
                    float rPrice = Float.parseFloat(rMatcher.group());
                    return lPrice < 1 && rPrice >= 1 ? 1
                            : rPrice < 1 && lPrice >= 1 ? -1 : Float.compare(lPrice, rPrice);
                } else {
                    // This fallback keeps only digits, so "1 200" becomes 1200. If either side has
                    // no digits, parseInt fails and the raw strings are compared instead.
                    lprice = lprice.replaceAll("[^0-9]+", "");
                    rprice = rprice.replaceAll("[^0-9]+", "");
                    try {
                        int lpr = Integer.parseInt(lprice);
                        int rpr = Integer.parseInt(rprice);
                        return lpr - rpr;
                    } catch (NumberFormatException e) {
                    }
                }
                return lhs.getPrice().compareTo(rhs.getPrice());
            }
        });
        // Each group's carriages are then sorted by number, so one call orders both levels.
        for (CabinPrice cabinPrice : pricesList) {
            cabinPrice.sortCabins();
        }
    }

    public void clearPricesList() {
        pricesList.clear();
    }

    @Override
    public String toString() {
        return "{" + seatsCount + "|" + pricesStr + "}";
    }

    public boolean isEmpty() {
        // The type and the price list are ignored here, so EMPTY counts as empty while RLE does
        // not.
        return seatsCount.isEmpty() && pricesStr.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CabinType) {
            CabinType cabinType = (CabinType) o;
            return cabinType.pricesStr.equals(pricesStr) && cabinType.seatsCount
                    .equals(seatsCount) && cabinType.type.equals(type) && cabinType.pricesList
                    .equals(pricesList);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal objects always get equal hashes.
        return pricesStr.hashCode() ^ type.hashCode();
    }

    public static final Parcelable.Creator<CabinType> CREATOR = new Parcelable.Creator<CabinType>() {

        @Override
        public CabinType[] newArray(int size) {
            return new CabinType[size];
        }

        @Override
        public CabinType createFromParcel(Parcel source) {
            return new CabinType(source);
        }
    };

    private static final Corrector corrector = new Corrector();

    /**
     * Lookup map used by the JSON constructor; correct returns the mapped value for a known key
     * and the input unchanged otherwise.
     */
    private static final class Corrector extends HashMap<String, String> {
        private Corrector() {
            super(2);
            put("Купе", "Купейный");
            put("Плац", "Плацкартный");
            put("Сид", "Сидячий");
            put("Люкс", "СВ");
        }

        public String correct(String type) {
            return containsKey(type) ? get(type) : type;
        }
    }
}
