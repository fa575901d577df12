/*
 * Loads the country list from a bundled XML resource, not the network: getResponse returns null
 * and processResponse ignores its argument. The first text node of the resource is parsed as a
 * JSON array of objects whose v is a name and n an id, and these fill a Countries model. Any
 * failure is reported through handleException as the generic countries error.
 */
package ru.dordevia.bytrain.v2.provider.ru.task;

import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.xmlpull.v1.XmlPullParser;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.task.AbstractServiceTask;

public class CountriesTask extends AbstractServiceTask<CountriesTask.Countries> {

	@Override
	protected Document getResponse() throws Exception {
		return null;
	}

	@Override
	protected Countries processResponse(Document r) throws Exception {
		Countries countries = new Countries();
		XmlResourceParser xml = context.getResources().getXml(R.xml.countries);		
		String data = null;
		// Stops at the first TEXT event; if the document ends first, data stays null.
		while(true){
			int eventType = xml.next();
			if(eventType == XmlPullParser.END_DOCUMENT){
				break;
			}
			if(eventType == XmlPullParser.TEXT){
				data = xml.getText();
				break;
			}
		}
		xml.close();

		JSONArray jsonCountries = new JSONArray(data);
		for(int i = 0; i < jsonCountries.length(); i++){
			JSONObject jsonCountry = jsonCountries.getJSONObject(i);
			countries.addCountry(jsonCountry.getString("v"), jsonCountry.getInt("n"));
		}
		
		return countries;
	}

	@Override
	protected void handleException(Exception e) {
		super.handleException(new Exception(getString(R.string.error_countries)));
	}

	/**
	 * Данный класс используется в качестве модели. Он хранит информацию о 
	 * странах в двух списках. В первом списке хранятся названия
	 * стран, а во втором, соответствующие им id-шники.
	 */
	public class Countries {

		/**
		 * Parallel lists: index i of names and ids describe the same country, in resource order.
		 */
		private List<String> names;
		private List<Integer> ids;

		private Countries(){
			names = new ArrayList<String>();
			ids = new ArrayList<Integer>();
		}

		private void addCountry(String name, int id){
			names.add(name);
			ids.add(id);
		}

		public List<String> getCountryNames(){
			return names;
		}

		/**
		 * Unknown names give -1; for duplicate names the first occurrence wins.
		 */
		public int getCountryId(String name){
			return names.contains(name) ? ids.get(names.indexOf(name)) : -1;
		}

		/**
		 * An id of 0 or less selects the first country; a positive id not in the list makes
		 * indexOf return -1 and get throw IndexOutOfBoundsException.
		 */
		public String getCountryName(int id){
			String name;
			if(id <= 0){
				name = names.get(0);
			} else{
				name = names.get(ids.indexOf(id));
			}
			return name;
		}

	}

}
