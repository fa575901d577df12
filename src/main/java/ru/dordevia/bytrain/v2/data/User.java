/*
 * Holds the registration data sent to the railway site and carries it between components as a
 * Parcelable. A new user gets a placeholder name and phone plus a login and password derived from
 * a device identifier; email and captcha start empty, and the setters overwrite any field.
 */
package ru.dordevia.bytrain.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import ru.dordevia.lifetools.data.AbstractData;

/**
 * Пользователь, регистрируемый на сайте железной дороги.
 * Значения по умолчанию строятся из идентификатора устройства и подставляются в незаполненные поля.
 */
public class User extends AbstractData {

	private String firstName;
	private String lastName;
	private String phone;
	private String email = "";
	private String login;
	private String password;
	private String captcha = "";

	/**
	 * The identifier needs at least 16 characters after hyphens are removed, or substring throws.
	 * For example "0123456789abcdef0123456789abcdef" gives login "user89abcdef" (characters 8 to
	 * 15) and password "Pw189abcdef" (the last eight).
	 */
	public User(String uniqueId) {
		String id = uniqueId.replace("-", "");
		firstName = "Иван";
		lastName = "Иванов";
		phone = "+375290000000";
		login = "user" + id.substring(8, 16);
		password = "Pw1" + id.substring(id.length() - 8);
	}

	private User(Parcel source) {
		super(source);
		// Fields are read in exactly the order writeToParcel writes them; a new field must be
		// added at the same position in both.
		firstName = source.readString();
		lastName = source.readString();
		phone = source.readString();
		email = source.readString();
		login = source.readString();
		password = source.readString();
		captcha = source.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(phone);
		dest.writeString(email);
		dest.writeString(login);
		dest.writeString(password);
		dest.writeString(captcha);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCaptcha() {
		return captcha;
	}

	public void setCaptcha(String captcha) {
		this.captcha = captcha;
	}
}
