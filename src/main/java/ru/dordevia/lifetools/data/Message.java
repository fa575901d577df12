/*
 * Parcelable message made of display text and an action string. The public constructors turn null
 * into empty defaults. Equality and hashing use only the text, so two messages with different
 * actions compare equal.
 */
package ru.dordevia.lifetools.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable {

	public static final String ERROR_TEXT_DEFAULT = "";
	public static final String ACTION_DEFAULT = "";
	private String text;
	private String action;
	public Message(String text) {
		this(text, "");
	}
	public Message(String text, String action) {
		this.text = text == null ? ERROR_TEXT_DEFAULT : text;
		this.action = action == null ? ACTION_DEFAULT : action;
	}
	
	public String getAction() {
		return action;
	}

	@Override
	public String toString() {
		// Returns the text itself, so the message can be shown directly.
		return text;
	}

	public boolean equals(Object o) {
		if(o instanceof Message){						
			final Message m = (Message)o;
			return m.text.equals(text);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return text.hashCode();
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the reads in the private Parcel constructor, which restores the
		// text first and then the action.
		dest.writeString(text);
		dest.writeString(action);
	}
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message[] newArray(int size) {
			return new Message[size];
		}
		public Message createFromParcel(Parcel source) {
			return new Message(source);
		}
	};
	private Message(Parcel parcel) {
		text = parcel.readString();
		action = parcel.readString();
	}
}
