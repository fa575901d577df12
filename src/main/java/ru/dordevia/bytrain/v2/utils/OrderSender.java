/*
 * Shares an order by starting a chooser for a send intent addressed to one email, with the order
 * id in the subject. When an image is given it is written as a PNG into the cache directory and
 * attached; if writing fails the message goes without it.
 */
package ru.dordevia.bytrain.v2.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.dordevia.bytrain.v2.R;

/**
 * Отправляет изображение купленного заказа на выбранный адрес электронной почты
 */
public class OrderSender {

	private static final OrderSender instance = new OrderSender();

	public static OrderSender getInstance() {
		return instance;
	}

	private OrderSender() {
	}

	public void sendOrder(Context context, Bitmap orderImage, String orderId, String email) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_subject, orderId));
		if (orderImage != null) {
			// Falls back to the internal cache when the external one is unavailable; the name
			// order_<id>.png means resending an order overwrites the same file.
			File file = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(),
					"order_" + orderId + ".png");
			try (OutputStream out = new FileOutputStream(file)) {
				orderImage.compress(Bitmap.CompressFormat.PNG, 100, out);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			} catch (IOException e) {
				Log.w("OrderSender", "order image", e);
			}
		}
		// The flag lets a context that is not an activity start the chooser.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_subject, orderId))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
