/*
 * Wraps a Calendar in the locale from Constants, to carry a moment between components and print it
 * as a date. The moment is set from milliseconds and read back by toLong. Parcelling stores the
 * whole Calendar as a Serializable.
 */
package ru.dordevia.bytrain.v2.data;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.lifetools.data.AbstractData;

public class Date extends AbstractData implements Constants {
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy");
    private Calendar cal = Calendar.getInstance(RUSSIAN_LOCALE);

    public Date(long timeInMillis) {
        cal.setTimeInMillis(timeInMillis);
    }

    private Date(Parcel source) {
        super(source);
        // The Calendar is restored by Java serialization and replaces the one created by the field
        // initializer.
        cal = (Calendar) source.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(cal);
    }

    @Override
    public String toString() {
        return dtf.format(cal.getTime());
    }

    public long toLong() {
        return cal.getTimeInMillis();
    }

    public static final Parcelable.Creator<Date> CREATOR = new Parcelable.Creator<Date>() {

        @Override
        public Date[] newArray(int size) {
            return new Date[size];
        }
        @Override
        public Date createFromParcel(Parcel source) {
            return new Date(source);
        }
    };

}
