/*
 * Derives the colours for one train class from a colour string: a darkened tint offered at four
 * alpha levels, plus a background that brightens while pressed. Shared instances are looked up by
 * class through get.
 */
package ru.dordevia.bytrain.v2.utils;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.View;

import ru.dordevia.bytrain.v2.Constants;

public class TrainStyler implements Constants {

	private static final int[] alphas = new int[] { 170, 136, 102, 92 };
	private int color;
	private int image;
	private Drawable background;

	/**
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse. The hue is
	 * kept while saturation and value are forced to 0.66/0.55 for the tint and 0.47/1.0 for the
	 * pressed state.
	 */
	public TrainStyler(String color, int image, int background) {
		// create fill color
		int fillColor = Color.parseColor(color);
		float[] fillHsv = new float[3];
		Color.colorToHSV(fillColor, fillHsv);
		fillHsv[1] = 0.66F;
		fillHsv[2] = 0.55F;
		this.color = Color.HSVToColor(fillHsv);
		this.image = image;
		// create background color
		fillHsv[1] = 0.47F;
		fillHsv[2] = 1.0F;
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.HSVToColor(fillHsv)));
		// The pressed state must be added first because StateListDrawable uses the first state
		// that matches, and WILD_CARD matches every state.
		drawable.addState(StateSet.WILD_CARD, new ColorDrawable(fillColor));
		this.background = drawable;
	}

	public int getColor(int index) {
		// index must be 0 to 3. For example, index 0 puts alpha 170 (0xAA) over the tint's RGB,
		// giving 0xAArrggbb.
		return (alphas[index]) << 24 | (this.color & 0xffffff);
	}

	public int getImage() {
		return image;
	}

	public Drawable getBackground() {
		// Each call returns a new drawable, so every view gets its own instance.
		return background.getConstantState().newDrawable();
	}

	public static final TrainStyler get(String trainClass) {
		TrainStyler styler = TRAIN_STYLERS.get(trainClass);
		if (styler == null)
			styler = TRAIN_STYLERS.get("cl");
		return styler;
	}

	@SuppressLint("NewApi")
	public void applyBackground(View view) {
		if (Build.VERSION.SDK_INT >= 16) {
			view.setBackground(getBackground());
		} else {
			view.setBackgroundDrawable(getBackground());
		}
	}
}
