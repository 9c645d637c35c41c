/*
 * Horizontal letter bar built from existing TextViews, one per letter, laid out with
 * caller-supplied pixel widths. A touch position is matched against those widths to pick a letter.
 * That letter is reported to the listener, recoloured as selected and shown in a dialog view
 * positioned above it. Lifting the finger restores the old letter's colour and hides the dialog.
 * setLetterArray, setLetterWithArray, setResIdArray and setRootView must all be called before the
 * first touch, with the lists in the same letter order.
 */
package com.example.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

public class SportSideBar extends LinearLayout {
    private ArrayList<String> letters;
    private ArrayList<Integer> letterWidths;
    private ArrayList<Integer> resIds;
    private View rootView;
    private OnTouchingLetterChangedListener listener;
    private TextView dialogView;
    private int selectedIndex = -1;

    public SportSideBar(Context context) {
        super(context);
    }

    public SportSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SportSideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Example: with 20 letters, a first width of 30 and pos 2 over widths 30, 30 and 40, the
     * margin is (26-20)/2*30 = 90, plus the scaled -2, plus 30 + 30 + 40/2 = 80. With an odd count
     * such as 21, the integer division gives 2 slots. The width 100, height 100 and right margin
     * 10 go through scaleToScreen like the offset. The cast needs the dialog's parent to use
     * margin layout params.
     */
    private void setDialogLayout(int pos) {
        // centre the unused letter slots, then move right by the widths of the letters up to the touched one
        int margin = (26 - letters.size()) / 2 * letterWidths.get(0)
                + ViewUtil.scaleToScreen(rootView.getResources(), pos * -1, 720);

        for (int i = 0; i <= pos; i++) {
            int letterWidth = letterWidths.get(i);
            if (i == pos) {
                letterWidth /= 2;
            }
            margin += letterWidth;
        }

        View v = rootView.findViewById(R.id.dialog);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        layoutParams.width = ViewUtil.scaleToScreen(rootView.getResources(), 100, 720);
        layoutParams.height = ViewUtil.scaleToScreen(rootView.getResources(), 100, 720);
        layoutParams.setMargins(margin, 0, ViewUtil.scaleToScreen(rootView.getResources(), 10, 720), 0);
        v.setLayoutParams(layoutParams);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();
        final int oldIndex = selectedIndex;
        final OnTouchingLetterChangedListener listener = SportSideBar.this.listener;
        int newIndex = -1;

        switch (action) {
            case MotionEvent.ACTION_UP:
                selectedIndex = -1;
                if (dialogView != null) {
                    dialogView.setVisibility(INVISIBLE);
                }
                if (oldIndex == -1) {
                    return true;
                }
                // Only the previously selected letter is recoloured, back to gray8. An up with no
                // selection returns early, before resIds is read.
                TextView oldView = (TextView) rootView.findViewById(resIds.get(oldIndex));
                oldView.setTextColor(ContextCompat.getColor(oldView.getContext(), R.color.gray8));
                break;
            default:
                // Subtracts widths from left to right until x falls inside one. With widths 40, 40
                // and 50, x = 85 leaves 45, then 5, then -45, so the index is 2. An x past the
                // total width leaves newIndex at -1, and it is ignored.
                float tmpX = x;
                for (int i = 0; i < letterWidths.size(); i++) {
                    tmpX -= letterWidths.get(i);
                    if (tmpX < 0) {
                        newIndex = i;
                        break;
                    }
                }

                if (oldIndex != newIndex) {
                    // letterWidths may hold more entries than letters, so the index is checked
                    // against letters.
                    if (newIndex >= 0 && newIndex < letters.size()) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(letters.get(newIndex));
                        }
                        if (dialogView != null) {
                            dialogView.setText(letters.get(newIndex));
                            setDialogLayout(newIndex);
                            dialogView.setVisibility(View.VISIBLE);
                        }

                        selectedIndex = newIndex;
                        // The old letter is reset before the new one is coloured, so only the
                        // current letter keeps letter_selected.
                        if (oldIndex != -1) {
                            oldView = (TextView) rootView.findViewById(resIds.get(oldIndex));
                            oldView.setTextColor(ContextCompat.getColor(oldView.getContext(), R.color.gray8));
                        }
                        oldView = (TextView) rootView.findViewById(resIds.get(selectedIndex));
                        oldView.setTextColor(ContextCompat.getColor(oldView.getContext(), R.color.letter_selected));
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setLetterArray(ArrayList<String> array) {
        this.letters = array;
    }

    public void setLetterWithArray(ArrayList<Integer> array) {
        this.letterWidths = array;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public void setResIdArray(ArrayList<Integer> array) {
        this.resIds = array;
    }

    public void setRootView(View v) {
        this.rootView = v;
    }

    public void setTextView(TextView textView) {
        dialogView = textView;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
