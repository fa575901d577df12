/*
 * Models a railway ticket passenger: name parts, a document number with one document type per
 * provider, optional extended fields (country id, sex, birth date and place), and UI flags for
 * selection and an adding state. The constructors filter characters and normalize the document
 * number through correctDocNumber, and the object round-trips through JSON (toJSON and the
 * JSONObject constructor) and through Parcel. The static providerType, set by setProviderType,
 * picks which docTypes entry the constructors write and which entry getDocType, equals, hashCode,
 * hasEmptyFields and addDocTypes read. It is shared by all instances, so it should be set before
 * passengers are built or compared. The static join methods merge passenger lists by document
 * number.
 */
package ru.dordevia.bytrain.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.bytrain.v2.utils.Options;
import ru.dordevia.lifetools.data.AbstractData;

public class Passenger extends AbstractData implements Constants{

	private String surname;
	private String name;
	private String patronymic;
	/**
	 * Holds one document type string per provider. Only the entry for the current static
	 * providerType is read by getDocType; the other entries are kept for serialization and
	 * merging.
	 */
	private Map<ProviderType, String> docTypes = new HashMap<ProviderType, String>(ProviderType.values().length);
	private String docNumber;
	/**
	 * -1 means no document country was chosen, and hasEmptyFields treats it as missing.
	 */
	private int docCountryId = -1;
	private String sex = "";
	private String birthDate = "";
	private String birthPlace = "";
	

	/**
	 * Selection is parceled but not written by toJSON, so a passenger loaded from JSON starts
	 * unselected.
	 */
	private boolean isSelected = false;
	private boolean inAddingState = false;

	public Passenger(String surname, String name, String patronymic, String docType, String docNumber) {
		// Keeps only Latin and Cyrillic letters and hyphens, so spaces and digits are removed:
		// "Анна-Мария 2" becomes "Анна-Мария".
		this.surname = 	surname.replaceAll("[^A-ZА-ЯЁa-zа-яё\\-]+", "");
		this.name = name.replaceAll("[^A-ZА-ЯЁa-zа-яё\\-]+", "");
		this.patronymic = patronymic.replaceAll("[^A-ZА-ЯЁa-zа-яё\\-]+", "");
		
		this.docNumber = correctDocNumber(docType, docNumber);
		// The type is stored under the static current provider, so setProviderType must already
		// have run.
		docTypes.put(providerType, docType);
	}
	
	public Passenger(JSONObject json){
		this.surname = json.optString("surname", "");
		this.name =  json.optString("name", "");
		this.patronymic =  json.optString("patronymic", "");
		this.docNumber =  json.optString("doc_number", "");
		this.docCountryId = json.optInt("doc_country_id", -1);
		this.sex =  json.optString("sex", "");
		this.birthDate = json.optString("birth_date", "");
		this.birthPlace = json.optString("birth_place", "");
		this.inAddingState = json.optBoolean("in_adding_state", false);
		// Document types are stored as top-level keys named after the enum constants, next to the
		// other fields. A provider with no key gets no entry.
		for (ProviderType type : ProviderType.values())
			if (json.has(type.name()))
				docTypes.put(type, json.optString(type.name()));
	}

	public Passenger(String surname, String name, String patronymic, String docType, String docNumber, int docCountryId, String sex, String birthDate, String birthPlace) {
		this(surname, name, patronymic, docType, docNumber);
		this.docCountryId = docCountryId;
		this.sex = sex;
		this.birthDate = birthDate;
		// Unlike the name fields, the birth place keeps digits and . , / ; ( ), but it still loses
		// spaces: "г. Минск" becomes "г.Минск".
		this.birthPlace = birthPlace.replaceAll("[^A-Z0-9А-ЯЁa-zа-яё\\-\\.,\\/;\\(\\)]+", "");
	}

	public Passenger(String surname, String name, String patronymic, String docType, String docNumber, int docCountryId, String sex, String birthDate, String birthPlace,
			boolean inAddingState) {
		this(surname, name, patronymic, docType, docNumber, docCountryId, sex, birthDate, birthPlace);
		this.inAddingState = inAddingState;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; the two booleans travel as
	 * 1 or 0.
	 */
	private Passenger(Parcel parcel) {
		surname = parcel.readString();
		name = parcel.readString();
		patronymic = parcel.readString();
		parcel.readMap(docTypes, Passenger.class.getClassLoader());
		docNumber = parcel.readString();
		docCountryId = parcel.readInt();
		sex = parcel.readString();
		birthDate = parcel.readString();
		birthPlace = parcel.readString();
		isSelected = parcel.readInt() == 1;
		inAddingState = parcel.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(surname);
		parcel.writeString(name);
		parcel.writeString(patronymic);
		parcel.writeMap(docTypes);
		parcel.writeString(docNumber);
		parcel.writeInt(docCountryId);
		parcel.writeString(sex);
		parcel.writeString(birthDate);
		parcel.writeString(birthPlace);
		parcel.writeInt(isSelected ? 1 : 0);
		parcel.writeInt(inAddingState ? 1 : 0);

	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("surname", surname);
		json.put("name", name);
		json.put("patronymic", patronymic);
		json.put("doc_number", docNumber);
		json.put("doc_country_id", docCountryId);
		json.put("sex", sex);
		json.put("birth_date", birthDate);
		json.put("birth_place", birthPlace);
		json.put("in_adding_state", inAddingState);

		for (Map.Entry<ProviderType, String> entry : docTypes.entrySet())
			json.put(entry.getKey().name(), entry.getValue());

		return json;
	}

	private static ProviderType providerType;

	public static void setProviderType(ProviderType providerType) {
		Passenger.providerType = providerType;
	}

	public String getSurname() {
		return surname;
	}

	public String getName() {
		return name;
	}

	public String getPatronymic() {
		return patronymic;
	}

	public String getDocType() {
		return docTypes.containsKey(providerType) ? docTypes.get(providerType) : "";
	}

	public Map<ProviderType, String> getDocTypes() {
		return docTypes;
	}

	// Merges the other document types in, keeping this passenger's type for the current provider
	public boolean addDocTypes(Map<ProviderType, String> docTypes) {
		// Returns true whenever the maps differ, even when the only difference is the current
		// provider's entry, which stays unchanged. Example with provider BELARUS: this {BELARUS:A}
		// and incoming {BELARUS:B, RUSSIA:C} give {BELARUS:A, RUSSIA:C} and true.
		boolean upd = !this.docTypes.equals(docTypes);
		if (upd) {
			// Works on a new HashMap so that the remove below leaves the caller's map untouched.
			docTypes = new HashMap<ProviderType, String>(docTypes);
			docTypes.remove(providerType);
			this.docTypes.putAll(docTypes);
		}
		return upd;
	}

	public String getDocNumber() {
		return docNumber;
	}

	public String getFullName() {
		// A patronymic of "-" is left out, so Иванов, Иван, "-" gives "Иванов Иван".
		return new StringBuilder(String.valueOf(surname)).append(" ").append(name).append(patronymic.equals("-") ? "" : " " + patronymic).toString();
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public int getDocCountryId() {
		return docCountryId;
	}

	public String getSex() {
		return sex;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	public boolean inAddingState() {
		return inAddingState;
	}

	public boolean isDocumentEquals(Passenger passenger) {
		// Compares the normalized document numbers exactly and case-sensitively; both join methods
		// match passengers on this.
		return this.docNumber.equals(passenger.docNumber);
	}

	// Replaces Latin letters that look like Cyrillic ones with their Cyrillic counterparts
	public static String translateDocToRus(String docNumber) {
		docNumber = docNumber.toUpperCase();
		String en = "ETOPAHKXCBMY";
		String ru = "ЕТОРАНКХСВМУ";
		// Each Latin letter in en is replaced by the Cyrillic letter at the same index in ru:
		// "p123" becomes "P123" and then "Р123".
		for (int i = 0; i < en.length(); i++)
			if (docNumber.indexOf(en.charAt(i)) != -1)
				docNumber = docNumber.replace(en.charAt(i), ru.charAt(i));
		return docNumber;		
	}
	
	/**
	 * Uppercases and trims the number, converts look-alike Latin letters when docType is listed in
	 * DOC_NEEDED_TRANSLATE, then strips everything but letters and digits. For such a type, "ab
	 * 123-45" becomes "АВ12345".
	 */
	public static String correctDocNumber(String docType, String docNumber) {
		docNumber = docNumber.toUpperCase().trim();

		if (DOC_NEEDED_TRANSLATE.contains(docType))
			docNumber = translateDocToRus(docNumber);
		
		return docNumber.replaceAll("[^A-ZА-ЯЁa-zа-яё0-9]+", "");
	}

	public boolean hasEmptyFields() {
		boolean isEmpty = name.isEmpty() || surname.isEmpty() || getDocType() == null || getDocType().isEmpty();
		// The extended fields are checked only when the basic ones are filled, and their result
		// then replaces the basic result.
		if (!isEmpty && Options.getInstance().hasExtendedPassengersFormParams())
			isEmpty = sex.isEmpty() || docCountryId == -1 || birthDate.isEmpty() || birthPlace.isEmpty();
		return isEmpty;
	}

	public boolean hasNameOrSurnameOrDocNumber() {
		return !(name.isEmpty() && surname.isEmpty() && docNumber.isEmpty());
	}

	public static List<Passenger> joinDocTypes(List<Passenger> passengers, List<Passenger> otherPassengers) {
		for (Passenger otherPassenger : otherPassengers) {
			for (Passenger passenger : passengers) {
				// Only the first passenger with the same document number gives its types. The
				// passengers list itself is not changed; only otherPassengers entries are updated.
				if (otherPassenger.isDocumentEquals(passenger)) {
					otherPassenger.addDocTypes(passenger.getDocTypes());
					break;
				}
			}
		}
		return otherPassengers;
	}

	// Merges passengers with the same document, preferring the entry that has the extended fields filled
	public static List<Passenger> joinLists(List<Passenger> passengers, List<Passenger> otherPassengers) {
		// When one side is null or empty, the other list is returned as is, and it may be null.
		if (passengers == null || passengers.isEmpty())
			return otherPassengers;
		if (otherPassengers == null || otherPassengers.isEmpty())
			return passengers;

		Iterator<Passenger> phIt = passengers.iterator();
		while (phIt.hasNext()) {
			Passenger passenger = phIt.next();
			Iterator<Passenger> opIt = otherPassengers.iterator();
			while (opIt.hasNext()) {
				Passenger otherPassenger = opIt.next();
				if (passenger.isDocumentEquals(otherPassenger))
					if (passenger.getSex().isEmpty()) {
						otherPassenger.addDocTypes(passenger.getDocTypes());
						otherPassenger.inAddingState = false;
						phIt.remove();
						break;
					} else {
						passenger.addDocTypes(otherPassenger.getDocTypes());
						passenger.inAddingState = false;
						opIt.remove();
						break;
					}			
			}
		}
		// Both lists must be modifiable. The result is the mutated passengers list, with the
		// remaining other entries (unmatched or kept) appended.
		passengers.addAll(otherPassengers);
		return passengers;
	};
	
	public void clearAddingState(){
		inAddingState = false;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Passenger))
			return false;
		Passenger passenger = (Passenger) o;
		// Names, document number and birth place are compared ignoring case, and the document type
		// compared is the one for the current provider.
		return 
		surname.equalsIgnoreCase(passenger.surname) && 
		name.equalsIgnoreCase(passenger.name) &&
		patronymic.equalsIgnoreCase(passenger.patronymic) &&  
		getDocType().equals(passenger.getDocType()) && 
		docNumber.equalsIgnoreCase(passenger.docNumber) &&
        docCountryId == passenger.docCountryId &&
        sex.equals(passenger.sex) &&
        birthDate.equals(passenger.birthDate) && 
        birthPlace.equalsIgnoreCase(passenger.birthPlace) &&
        inAddingState == passenger.inAddingState;
	}

	@Override
	public int hashCode(){
		// Lowercases with RUSSIAN_LOCALE the fields that equals compares ignoring case, then XORs
		// all the hashes together.
		return surname.toLowerCase(RUSSIAN_LOCALE).hashCode() ^ 
			   name.toLowerCase(RUSSIAN_LOCALE).hashCode() ^ 
			   patronymic.toLowerCase(RUSSIAN_LOCALE).hashCode() ^  
			   getDocType().hashCode() ^ 
			   docNumber.toLowerCase(RUSSIAN_LOCALE).hashCode() ^
			   docCountryId ^
			   sex.hashCode() ^
			   birthDate.hashCode() ^
			   birthPlace.toLowerCase(RUSSIAN_LOCALE).hashCode();
	}

	public static final Parcelable.Creator<Passenger> CREATOR = new Parcelable.Creator<Passenger>() {

		@Override
		public Passenger[] newArray(int size) {
			return new Passenger[size];
		}

		@Override
		public Passenger createFromParcel(Parcel parcel) {
			return new Passenger(parcel);
		}
	};
}
