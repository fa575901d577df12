/*
 * Fetches the routes page by HTTP GET and returns it parsed, leaving the route list to subclasses.
 * Failures end as either the internet-connection message or the generic route error.
 */
package ru.dordevia.bytrain.v2.task;

import java.io.IOException;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Route;

/**
 * Извлекает документ и создает список доступных маршрутов
 */
public abstract class AbstractRouteTask extends AbstractServiceTask<List<Route>> {

	/**
	 *  URL страницы маршрутов
	 */
	protected String link;
	
	protected Connection.Response response;
	
	public AbstractRouteTask(String link) {
		this.link = link;
	}
	
	@Override
	protected synchronized Document getResponse() throws Exception {
		resetData();
		try{
			// Times out after 9000 ms. The raw response is kept in a field so it stays reachable
			// after parsing.
			this.response = Jsoup.connect(link).timeout(9000).method(Connection.Method.GET).execute();	
		}catch (IOException e) {
			throw new Exception(getInternetConnectionError());
		}
		return response.parse();
	}
	
	@Override
	protected void notifyListener() {
		if(haveFailedWithException()){
			String error = getErrorMessage();
			// Only the exact internet-connection message from getResponse survives. Null, empty or
			// any other text is replaced by the route error.
			if(error == null || error.isEmpty() || !error.equals(getInternetConnectionError()))
				fail(error =  getString(R.string.error_route));
		}
		super.notifyListener();
	}
}
