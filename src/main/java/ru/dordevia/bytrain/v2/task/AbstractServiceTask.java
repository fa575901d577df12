package ru.dordevia.bytrain.v2.task;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.app.ByTrainApp;
import ru.dordevia.lifetools.task.AbstractBaseServiceTask;

/**
 * Базовый класс задачи по парсингу сервиса
 * Содержит набор методов, позволяющих производить анализ документа 
 */
public abstract class AbstractServiceTask<T> extends AbstractBaseServiceTask<T, Document> implements Constants {

	private static final String EXCEPTION_MESSAGE = "ошибка обмена с АСУ";
	
	protected static final String[] NETWORK_MESSAGES 	 = {"resolve host", "failed to connect", "SSL", "timeout", "timed out", "HTTP"};
	
	protected static final String[] EXCEPTION_MESSAGES = {"must supply", "read", "index", "length", "Attempt to invoke virtual method"};
	
	protected Context context;

	private Map<String, String> data;
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	protected Method getServiceMethod() {
		return Method.GET;
	}

	@Override
	protected String getServiceName() {
		return getClass().getName();
	}

	@Override
	protected Map<String, String> getServiceParams() {
		return new HashMap<String, String>();
	}
	
	@Override
	public boolean shouldBeLoggedIn() {
		return false;
	}

	private long startTime = -1;
	
	/**
	 * Очищает или создает данные HTTP запроса
	 */
	protected void resetData(){
		if(data != null)
			data.clear();
		else
			data = new HashMap<String, String>();
	}
	
	/**
	 * Добавляет пару ключ-значение для HTTP запроса
	 * @param name
	 * @param value
	 */
	protected void putData(String name, String value){
		// data is null until resetData() runs, so calling putData before it throws
		// NullPointerException. A repeated name overwrites the earlier value.
		data.put(name, value);
	}
	
	/**
	 * Данные из аттрибутов name и value при добавлении для HTTP запроса
	 * @param elements
	 */
	protected void putData(Element... elements){
		for(Element element: elements){
			// jsoup's attr() gives "" for a missing attribute, so an element without name/value
			// still adds an entry.
			putData(element.attr("name"), element.attr("value"));
		}
	}
	
	/**
	 * Данные из аттрибутов name и value при добавлении для HTTP запроса
	 * @param elements
	 */
	protected void putData(Elements elements) {
		for(Element element: elements){
			putData(element.attr("name"), element.attr("value"));
		}
	}
	
	/**
	 * Добавляет данные формы по ее имени + перечисляются компоненты с id
	 * @param formName
	 * @param documentBody
	 * @param elementIds
	 */
	protected void putData(String formName, Element documentBody, String... elementIds) {
		for(String elementId: elementIds){
			// Looks elements up by id "formName:elementId", e.g. form "f" and id "date" give
			// "f:date". Ids that are not found are skipped.
			Element element = documentBody.getElementById(formName + ":"+ elementId);
			if(element != null)
				putData(new Element[]{element});
		}
	}
	
	/**
	 * Добавляет данные формы по id элементов
	 * @param documentBody
	 * @param elementIds
	 */
	protected void putData(Element documentBody, String... elementIds) {
		for(String elementId: elementIds){
			Element element = documentBody.getElementById(elementId);
			if(element != null)
				putData(new Element[]{element});
		}
	}
	
	/**
	 * Данные для Http запроса
	 * @return
	 */
	protected Map<String, String> getDataRequest(){
		return data;
	}
	
	protected void startTrackTime() {
		startTime = System.currentTimeMillis();
	}
	
	protected void waitForResponse(long millis) throws Exception {
		// Gives up once 20 s have passed since startTrackTime(); startTime of -1 means tracking
		// never started, so there is no limit. The bare Exception has a null message, which
		// notifyListener turns into the try-again text.
		if(isCancelled() || (startTime != -1L && (System.currentTimeMillis() - startTime) >= 20000))
			throw new Exception();
		// Object.wait needs this task's monitor, so the caller must hold a lock on the task, or
		// IllegalMonitorStateException is thrown.
		this.wait(millis);
		if(isCancelled())
			throw new Exception();
	}
	
	@Override
	protected void notifyListener() {
		if(!successfull()){
			String message = getErrorMessage();
			// A null or empty message, or one containing a known exception fragment, becomes the
			// generic try-again text. A message with a network fragment becomes the connection
			// error. Anything else is passed on unchanged.
			if(message == null || 
	   		   message.isEmpty() || 
	   		   ByTrainApp.containsOneOf(message, EXCEPTION_MESSAGES) || 
	   		   message.contains(EXCEPTION_MESSAGE))
				fail(message =  getString(R.string.error_try_again));
			else {
				if(ByTrainApp.containsOneOf(message, NETWORK_MESSAGES))
					message =  getInternetConnectionError();
				fail(message);
			}
		}
		super.notifyListener();
	}
	
	protected String getInternetConnectionError(){
		return getString(R.string.error_internet_connection);
	}
	
	protected String getString(int res){
		// context must be set through setContext before any message is resolved.
		return context.getString(res);
	}
}
