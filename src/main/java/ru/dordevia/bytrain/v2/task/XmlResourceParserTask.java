/*
 * Copies every named string of the bundled stations XML into default shared preferences and, in
 * the same pass, updates the mru list: renamed stations are replaced in place and stations no
 * longer listed are removed. The mru list is first grouped by the upper-cased first two letters of
 * each name, matching the XML keys, so each key needs one map lookup. The updated list is
 * returned, or null on a parse or read error.
 */
package ru.dordevia.bytrain.v2.task;

import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.app.ByTrainApp;
import ru.dordevia.bytrain.v2.data.Station;
import ru.dordevia.bytrain.v2.fragment.FormFragment;

public class XmlResourceParserTask extends AbstractServiceTask<List<Station>> {

	@Override
	protected Document getResponse() throws Exception {
		return null;
	}

	@Override
	protected List<Station> processResponse(Document response) throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// get() blocks this task until MRUStationsTask has finished.
		List<Station> mru = new FormFragment.MRUStationsTask().execute(prefs).get();
		// Подготовим набор текущих значений в удобном формате для поиска необходимой станции
		Map<String, List<Station>> mruPref = new HashMap<String, List<Station>>();
		for(Station s : mru) {
			String prefix = s.getName().substring(0, 2).toUpperCase(RUSSIAN_LOCALE);
			if (mruPref.containsKey(prefix))
				mruPref.get(prefix).add(s);
			else {
				ArrayList<Station> list = new ArrayList<Station>();
				list.add(s);
				mruPref.put(prefix, list);
			}
		}
		
		XmlResourceParser xml = context.getResources().getXml(R.xml.stations);
		SharedPreferences.Editor prefsEditor = prefs.edit(); 
		String key, value;
		try {
			int eventType;
			while ( (eventType = xml.next()) != XmlPullParser.END_DOCUMENT ) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("string".equals(xml.getName())) {
						key = xml.getAttributeValue(null, "name");
						value = xml.nextText();
						prefsEditor.putString(key, value);
						if (mruPref.containsKey(key)) {
							for(Station s : mruPref.get(key)) {// Придется искать в списке последовательно.
								// A station is found by its code between '|' and '}', then the
								// entry is cut from the preceding '{' through that '}'. For
								// example, in "{ab|7}{ac|9}" code 9 gives median 9, start 6 and
								// end 12, so the entry is "{ac|9}".
								int median = value.indexOf("|" + s.getCode() + "}");
								if (median != -1) {// Если станция есть (нашли ее код с '|' до и '}' после), то ищем полностью ее описание.
									int start = value.lastIndexOf('{', median),
										end = value.indexOf('}', median) + 1;
									Station newStation = new Station(value.substring(start, end));
									if (!newStation.getName().equals(s.getName())) { // Станцию переименовали
										// Replacing at the same index keeps the station's place in
										// the mru order.
										int position = mru.indexOf(s);
										mru.remove(position);
										mru.add(position, newStation);
									} // Если станция ни разу не менялась, то никаких изменений в mru не предпринимаем.
								} else { // Станции нет в актуальном списке - удаляем ее из mru.
									mru.remove(s);
								}
							}
						}
					}
				}
			}
			prefsEditor.putString("stations", "initialized");
			prefsEditor.putInt("stationsVersion", ByTrainApp.getCurrentStationsVersion());
			// commit writes synchronously. The exception paths never reach it, so on a parse or
			// read error none of the copied strings are saved.
			prefsEditor.commit();
			return mru;
		} catch (XmlPullParserException e) {
			Log.e("Stations", "Exception in stations initializer", e);
		} catch (IOException e) {
			Log.e("Stations", "Exception in stations initializer", e);
		} finally {
			xml.close();
		}
		return null;
	}
}
