/*
 * Downloads the captcha image with the provider's cookies and decodes it into a Bitmap.
 * getResponse does no work, so the whole request happens in processResponse, which ignores the
 * Document it receives.
 */
package ru.dordevia.bytrain.v2.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.provider.Provider;

/**
 * Извлекает изображение капчи
 *
 */
public class CaptchaTask extends AbstractServiceTask<Bitmap>{

	private String url;
	private Provider provider;

	public CaptchaTask(String url, Provider provider) {
		this.url = url;
		this.provider = provider;
	}

	@Override
	protected Document getResponse() throws Exception {
		return null;
	}

	@Override
	protected Bitmap processResponse(Document response) throws Exception {
		// ignoreContentType lets Jsoup accept an image body instead of rejecting non-HTML content.
		Connection.Response resultImageResponse = Jsoup.connect(url).timeout(9000).cookies(provider.getCookies()).ignoreContentType(true).execute();
		byte[] imageAsBytes = resultImageResponse.bodyAsBytes();
		return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
	}
	
}
