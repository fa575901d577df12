/*
 * Keeps one shared, cached copy of the current user's passenger list and syncs it with a cloud
 * storage bucket, where each user's list is one JSON-array object named by the login.
 * getInstance(Context, String) sets the login and drops the cached copy when the login changes.
 * downloadPassengers fetches the object once, caches it and merges in any list that
 * uploadPassengers had to hold back because nothing had been downloaded yet. uploadPassengers
 * skips lists equal to the cache, otherwise writes the JSON to a cache file, uploads it with
 * retries on timeout and reports failures by broadcast. getStorage builds the client lazily and is
 * used by both transfers.
 */
package ru.dordevia.bytrain.v2.gcs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.IOUtils;
import com.google.api.services.storage.Storage;
import com.google.api.services.storage.model.StorageObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Passenger;

public class CloudStorage implements Constants {
	private static final String TEMP_NAME = "temp";
	private static final String BUCKET_NAME = "bytrain";
	/**
	 * Number of socket timeouts allowed in one upload; the counter is reset at the start of each
	 * upload, so the third timeout ends that upload with the error broadcast.
	 */
	private static final int MAX_TIMEOUT_EXCEPTIONS_COUNT = 3;

	/**
	 * Holder class: the JVM creates the instance on first access to SingletonHolder, so every
	 * caller gets the same object.
	 */
	private static class SingletonHolder {
		private static final CloudStorage instance = new CloudStorage();
	}

	/**
	 * A null context keeps the previous one, so the last non-null context passed in is used for
	 * cache files, preferences and broadcasts.
	 */
	public static CloudStorage getInstance(Context c) {
		if (c != null) {
			SingletonHolder.instance.context = c;
		}
		return SingletonHolder.instance;
	}

	/**
	 * Example: after login "A", a call with "B" clears the cached list so the next download
	 * refetches; the first call, while login is still null, clears nothing.
	 */
	public static CloudStorage getInstance(Context c, String phone) {
		getInstance(c);
		if (SingletonHolder.instance.login != null && !SingletonHolder.instance.login.equals(phone)) {
			// Если это статическая переменная, то при переключении между
			// пользователями попадутся пассажиры старого
			SingletonHolder.instance.cloudPassengers = null;
		}
		SingletonHolder.instance.login = phone;
		return SingletonHolder.instance;
	}

	// Флаг занятости: пока идёт выгрузка, повторные вызовы пропускаются.
	private boolean uploading = false;
	private static final String APPLICATION_NAME = "bytrain";
	private Storage storage;
	private Context context;
	private int timeoutExceptionsCount;
	// список на облачке
	private List<Passenger> cloudPassengers;
	// информация хранится как есть, но процесс сохранения может отложиться из-за
	// того, что список с облака еще не пришел.
	private List<Passenger> tempPassengers;
	private String login;
	private static final String NOT_FOUND = "404 Not Found";

	private CloudStorage() {
		timeoutExceptionsCount = 0;
		uploading = false;
	}

	public void uploadPassengers(List<Passenger> tempPassengers) {
		// осуществим простейшую минимизацию пушей
		if (!uploading) {
			// Nothing has been downloaded yet, so there is nothing to compare against; the list is
			// held and merged into the result of the next downloadPassengers instead of being
			// uploaded now.
			if (cloudPassengers == null) {
				this.tempPassengers = tempPassengers;
			} else {
				// While this flag is set, calls return at once, so a list passed during an upload
				// is dropped, not queued.
				uploading = true;
				timeoutExceptionsCount = 0;
				// An unchanged list, by Passenger.equals on each element, causes no network call.
				if (cloudPassengers.equals(tempPassengers)) {
					uploading = false;
					return;
				}
				int countInEditMode = 0;
				for (Passenger p : tempPassengers) {
					if (p.inAddingState()) {
						countInEditMode++;
					}
				}
				// Only when more than one passenger is in adding state: entries with a name,
				// surname or document number leave that state and blank ones are removed from the
				// caller's list. Example: two blank new entries and one with a surname leave just
				// the one with the surname.
				if (countInEditMode > 1) {
					for (Iterator<Passenger> ip = tempPassengers.iterator(); ip.hasNext();) {
						Passenger p = ip.next();
						if (p.inAddingState()) {
							if (p.hasNameOrSurnameOrDocNumber()) {
								p.clearAddingState();
							} else {
								ip.remove();
							}
						}
					}
				}
				// Runs before serialization, so whatever it changes in the new list is what gets
				// uploaded.
				Passenger.joinDocTypes(cloudPassengers, tempPassengers);
				BufferedWriter writer = null;
				FileWriter fileWriter = null;
				try {
					Storage client = getStorage();
					StorageObject object = new StorageObject();
					object.setBucket(BUCKET_NAME);
					File destinationDirectory = context.getCacheDir();
					if (!destinationDirectory.isDirectory()) {
						throw new Exception("Provided destinationDirectory path is not a directory");
					}
					// Same cache-file path that downloadPassengers writes to.
					File temp = new File(destinationDirectory.getAbsolutePath() + "/" + TEMP_NAME);
					fileWriter = new FileWriter(temp);
					writer = new BufferedWriter(fileWriter);
					String json = passengersToJSON(tempPassengers);
					writer.write(json);
					writer.flush();
					InputStream stream = null;
					// при таймауте загрузка повторяется, пока число таймаутов не достигнет предела
					while (true) {
						try {
							stream = new FileInputStream(temp);
							String contentType = "application/json";
							InputStreamContent content = new InputStreamContent(contentType, stream);
							// The object name is the login, so each upload overwrites that user's
							// single object.
							Storage.Objects.Insert insert = client.objects().insert(BUCKET_NAME, null, content);
							insert.setName(this.login);
							try {
								insert.execute();
								break;
							} catch (SocketTimeoutException e) {
								if (++timeoutExceptionsCount >= MAX_TIMEOUT_EXCEPTIONS_COUNT) {
									throw new Exception();
								}
							}
						} finally {
							try {
								if (stream != null)
									stream.close();
							} catch (IOException e) {
							}
						}
					}
					// Updated only after a successful insert; a new list, so later adds or removes
					// in the caller's list do not change the cache, though the Passenger objects
					// are shared.
					this.cloudPassengers = new ArrayList<Passenger>(tempPassengers);
				} catch (Exception e) {
					context.sendBroadcast(new Intent("ru.dordevia.byTrain.v2.action.synch.errors").putExtra(
							"ru.dordevia.byTrain.extra.synch.errors", context.getString(R.string.error_gcs_push)));
				} finally {
					try {
						writer.close();
					} catch (Exception e) {
					}
					// Cleared in finally so a failed upload does not block later ones.
					uploading = false;
				}
			}
		}
	}

	public List<Passenger> downloadPassengers() throws Exception {
		// After the first successful call the cached list itself is returned, without merging.
		if (cloudPassengers != null) {
			return cloudPassengers;
		}
		List<Passenger> result;
		File destinationDirectory = context.getCacheDir();
		if (!destinationDirectory.isDirectory()) {
			throw new Exception("Provided destinationDirectory path is not a directory");
		}
		File temp = new File(destinationDirectory.getAbsolutePath() + "/" + TEMP_NAME);
		try {
			Storage client = getStorage();
			Storage.Objects.Get get = client.objects().get(BUCKET_NAME, login);
			OutputStream outputStream = new FileOutputStream(temp);
			try {
				get.executeMediaAndDownloadTo(outputStream);
			} finally {
				outputStream.close();
			}
			result = getPassengerList(temp);
		} catch (Exception e) {
			// A missing object means the user has nothing stored yet and is treated as an empty
			// list; any other error goes to the caller and nothing is cached.
			if (e.getMessage().contains(NOT_FOUND)) {
				result = Collections.emptyList();
			} else {
				throw e;
			}
		}
		// The cache holds only what the cloud returned, before the merge, so the next upload
		// compares against the stored state; the held list is merged once and then discarded.
		cloudPassengers = new ArrayList<Passenger>(result);
		if (tempPassengers != null) {
			result = Passenger.joinLists(tempPassengers, result);
			tempPassengers = null;
		}
		return result;
	}

	private Storage getStorage() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored sync key overrides the login on every call, so the object name follows that
		// preference when it is set.
		if (prefs.contains("ru.dordevia.byTrain.v2.pref.sync.key"))
			this.login = prefs.getString("ru.dordevia.byTrain.v2.pref.sync.key", this.login);
		if (storage == null) {
			HttpTransport httpTransport = new NetHttpTransport();
			JsonFactory jsonFactory = new JacksonFactory();
			File dataFolder = context.getDir("data", Context.MODE_PRIVATE);
			File CAB = new File(dataFolder + "/cred.tmp");
			// The key file is copied from the raw resource only once and reused afterwards.
			if (!CAB.exists()) {
				InputStream in = context.getResources().openRawResource(R.raw.privatekey);
				OutputStream out = new FileOutputStream(CAB);
				try {
					IOUtils.copy(in, out);
				} finally {
					in.close();
					out.close();
				}
			}
			List<String> scopes = new ArrayList<String>();
			scopes.add("https://www.googleapis.com/auth/devstorage.read_write");

			Credential credential = new GoogleCredential.Builder().setTransport(httpTransport).setJsonFactory(
					jsonFactory).setServiceAccountId(ACCOUNT_ID).setServiceAccountPrivateKeyFromP12File(CAB)
					.setServiceAccountScopes(scopes).build();
			storage = new Storage.Builder(httpTransport, jsonFactory, credential).setApplicationName(APPLICATION_NAME)
					.build();
		}
		return storage;
	}

	private String passengersToJSON(List<Passenger> passengers) throws JSONException {
		JSONArray array = new JSONArray();
		for (Passenger passenger : passengers) {
			array.put(passenger.toJSON());
		}
		return array.toString();
	}

	/**
	 * Reads the whole file in one buffer sized by available(), decodes it as UTF-8 and turns each
	 * JSON array element into a Passenger.
	 */
	private List<Passenger> getPassengerList(File file) throws Exception {
		List<Passenger> list = new ArrayList<Passenger>();
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			String json = new String(buffer, "UTF-8");
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				list.add(new Passenger(array.getJSONObject(i)));
			}
		} finally {
			stream.close();
		}
		return list;
	}

	private static final String ACCOUNT_ID = "YOUR_SERVICE_ACCOUNT_ID";
}
