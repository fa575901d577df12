package ru.dordevia.bytrain.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.fragment.BaseSearchFragment;

/**
 * Передаёт события поиска провайдера всем зарегистрированным фрагментам поиска
 */
public class SearchListener {

	/**
	 * Process-wide. The list below holds strong references, so every fragment that adds itself
	 * must also remove itself or it stays reachable.
	 */
	private static final SearchListener instance = new SearchListener();

	private final List<BaseSearchFragment> fragments = new ArrayList<BaseSearchFragment>();
	/**
	 * Searches not yet completed: 2 when suburban trains are searched as well, otherwise 1.
	 */
	private int searchCount = 0;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static SearchListener getInstance() {
		return instance;
	}

	private SearchListener() {
	}

	public void addSearchFragment(BaseSearchFragment fragment) {
		if (!fragments.contains(fragment)) {
			fragments.add(fragment);
		}
	}

	public void removeSearchFragment(BaseSearchFragment fragment) {
		fragments.remove(fragment);
	}

	/**
	 * @param searchSuburban идёт ли ещё и поиск пригородных поездов
	 * @param searchType 0 - новый поиск, 1 - обновление, 2 - восстановление навигации по сайту
	 */
	public void startSearch(boolean searchSuburban, int searchType) {
		// The counter is reset for every search type, but fragments are told to start only for a
		// new search (type 0).
		searchCount = searchSuburban ? 2 : 1;
		if (searchType == 0) {
			for (BaseSearchFragment fragment : snapshot()) {
				fragment.startSearch();
			}
		}
	}

	public void updateSearchProgress(int trainType, int progress) {
		for (BaseSearchFragment fragment : snapshot()) {
			fragment.updateSearchProgress(trainType, progress);
		}
	}

	public void completeSearch(int trainType, List<Train> trains) {
		// Keeps the count from going negative when a completion arrives after cancelSearch() has
		// zeroed it.
		if (searchCount > 0) {
			searchCount--;
		}
		for (BaseSearchFragment fragment : snapshot()) {
			fragment.completeSearch(trainType, trains);
		}
	}

	/**
	 * Может вызываться из фонового потока задачи поиска: фрагменты получают сообщение в главном потоке
	 */
	public void searchError(final String message) {
		// Posted, so it runs on the main thread. The other methods call the fragments directly on
		// the caller's thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BaseSearchFragment fragment : snapshot()) {
					fragment.searchError(message);
				}
			}
		});
	}

	public void cancelSearch() {
		searchCount = 0;
		for (BaseSearchFragment fragment : snapshot()) {
			fragment.cancelSearch();
		}
	}

	/**
	 * @return количество ещё не завершённых поисков
	 */
	public int getSearchCount() {
		return searchCount;
	}

	/**
	 * Callbacks iterate a copy, so a fragment may add or remove itself during a callback without a
	 * ConcurrentModificationException.
	 */
	private List<BaseSearchFragment> snapshot() {
		return new ArrayList<BaseSearchFragment>(fragments);
	}
}
