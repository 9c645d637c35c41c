package com.belvivo.dataschool.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image control whose picture is a placeholder shape: it writes its content description over the
 * picture, so that a user can tell what a tap on it does. An empty description writes nothing.
 */
public class LabeledImageView extends AppCompatImageView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Only the XML constructor exists, so the view can only be made from layouts.
	 */
	public LabeledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence word = getContentDescription();
		if (word == null || word.length() == 0) {
			return;
		}
		// A third of the height, narrowed until the word fits the width.
		paint.setTextSize(getHeight() / 3f);
		float width = paint.measureText(word.toString());
		if (width > getWidth() * 0.9f) {
			// For example, with a view 100 wide and text 120 wide, the size is scaled by 90/120 so
			// the word ends up 90 wide.
			paint.setTextSize(paint.getTextSize() * getWidth() * 0.9f / width);
		}
		// ascent is negative, so this centers the text vertically. With height 90, ascent -28 and
		// descent 7 the baseline sits at 55.5.
		canvas.drawText(word.toString(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}
}
