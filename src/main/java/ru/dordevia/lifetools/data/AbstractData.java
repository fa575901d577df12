/*
 * Base for Parcelable data objects. It provides helpers to write typed lists to a Parcel and read
 * them back, to expose collections as read-only lists, and to parse UTC ISO-8601 timestamps.
 */
package ru.dordevia.lifetools.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class AbstractData implements Parcelable{
  /**
   * A single shared formatter used by parseDate. The 'Z' is matched literally, so the UTC zone
   * comes from the static block.
   */
  private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
  static {
    isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
  
  public AbstractData() {}

  public AbstractData(Parcel pc) {}

  @Override
  public int describeContents() {
    return 0;
  }
  
  /**
   * Fills a new ArrayList through the creator, so it pairs with writeList.
   */
  protected static final <T extends AbstractData> List<T> readList(Parcel pc, Creator<T> creator) {
    final ArrayList<T> values = new ArrayList<T>();
    pc.readTypedList(values, creator);
    return values;
  }
  
  @SuppressWarnings("unchecked")
  protected static final <T extends AbstractData> void writeList(Parcel dest, Collection<T> value) {
  	// Copies the collection into an ArrayList because writeTypedList takes a List.
  	final ArrayList<T> values = new ArrayList<T>();
  	values.addAll((Collection<? extends T>) value);
    dest.writeTypedList(values);
  }
  
  @SuppressWarnings("unchecked")
  protected final <T> List<T> returnList(Collection<T> src) {
    // Returns an empty list for null, a read-only view for a List, and a read-only copy for any
    // other collection.
    return src==null?
        Collections.EMPTY_LIST
        : ((src instanceof List)?
            Collections.unmodifiableList((List<? extends T>) src)
            : Collections.unmodifiableList(new ArrayList<T>(src)));
  }
  
  protected static final long parseDate(String date){
    // A string that fails to parse yields 0 instead of an exception.
    long l = 0;
    try {
      l = isoDateFormat.parse(date).getTime();
    } catch (ParseException e) {}
    return l;
  }
  
}
