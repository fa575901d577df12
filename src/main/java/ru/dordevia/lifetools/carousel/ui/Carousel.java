/*
 * Lays out a Gallery's children as if they sat on a cylinder: each child is turned, shrunk and
 * shifted by how far its center lies from the gallery's content center. onSizeChanged stores that
 * center, and drawChild reads it on every draw.
 */
package ru.dordevia.lifetools.carousel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Gallery;

public class Carousel extends Gallery {

    private int center;

    public Carousel(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {

        final float w = child.getWidth();
        final float center_of_child = child.getLeft() + w / 2;

        // R is the cylinder radius, and n is the arc offset p turned into degrees. Because 1.57 is
        // close to a quarter turn, n stays within about ±90°. With w=100 and p=70: R=140, n≈28.6°,
        // d≈67.1, scale≈0.878 (cos n), and translationX≈2.9.
        final float R = w * 1.4f;
        final float max_r = R * 1.57f;
        final float p = Math.max(-max_r, Math.min(max_r, center - center_of_child));
        final float n = (float) (180 * p / (Math.PI * R));
        final float d = (float) (R * Math.sin(Math.toRadians(n)));
        final float scale = (float) Math.sqrt(1 - d * d / R / R);

        // The camera distance follows display density and shrinks with scale.
        final float distance = 1920 * getContext().getResources().getDisplayMetrics().density;

        child.setRotationY(-n);
        child.setScaleX(scale);
        child.setScaleY(scale);
        child.setCameraDistance(distance * scale);
        child.setTranslationX(p - d);

        return super.drawChild(canvas, child, drawingTime);

    }

}
