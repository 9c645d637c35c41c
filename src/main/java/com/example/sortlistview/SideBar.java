/*
 * Vertical index bar that draws the letters A to Z and # in equal horizontal bands and turns a
 * finger position into one of them. While the finger moves, it reports each newly touched letter
 * to the listener, shows it in the optional dialog TextView and redraws with that letter
 * highlighted. Lifting the finger clears the selection and hides the dialog.
 */
package com.example.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belvivo.dataschool.util.ViewUtil;

public class SideBar extends View {
    public static String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private OnTouchingLetterChangedListener listener;
    private TextView dialogView;
    private Paint paint = new Paint();
    private int selectedIndex = -1;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldIndex = selectedIndex;
        final OnTouchingLetterChangedListener listener = SideBar.this.listener;
        // Maps y onto 27 equal bands: with a height of 540, y = 100 gives 100/540*27 = 5, the
        // letter F. A y slightly above the view truncates to 0, and values at or past the bottom
        // give 27 or more, which the range check below ignores.
        final int newIndex = (int) (y / getHeight() * LETTERS.length);

        // Any action other than ACTION_UP, including a cancel, is handled as a move. The listener
        // fires only when the band changes.
        switch (action) {
            case MotionEvent.ACTION_UP:
                selectedIndex = -1;
                invalidate();
                if (dialogView != null) {
                    dialogView.setVisibility(INVISIBLE);
                }
                break;
            default:
                if (oldIndex != newIndex) {
                    if (newIndex >= 0 && newIndex < LETTERS.length) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(LETTERS[newIndex]);
                        }
                        if (dialogView != null) {
                            dialogView.setText(LETTERS[newIndex]);
                            dialogView.setVisibility(View.VISIBLE);
                        }

                        selectedIndex = newIndex;
                        invalidate();
                    }
                }
                break;
        }
        // Consuming every event keeps the gesture's later events coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int W = getWidth();
        int H = getHeight();
        // Integer band height: with H = 540, each band is 20 pixels and letter 0 is drawn with its
        // baseline at y = 20, the bottom of its band.
        int DH = H / LETTERS.length;

        for (int index = 0; index < LETTERS.length; index++) {
            paint.setColor(Color.parseColor("#168afc"));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(ViewUtil.scaleToScreen(getResources(), 30, 720));
            // 选中的状态
            if (index == selectedIndex) {
                paint.setColor(Color.parseColor("#3399ff"));
                paint.setFakeBoldText(true);
            }
            // x坐标等于中间-字符串宽度的一半.
            float xPos = W / 2 - paint.measureText(LETTERS[index]) / 2;
            float yPos = DH * index + DH;
            canvas.drawText(LETTERS[index], xPos, yPos, paint);
            // Resetting clears the highlight settings, so each letter's paint is rebuilt from
            // scratch on the next pass.
            paint.reset();
        }
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public void setTextView(TextView textView) {
        dialogView = textView;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
