package com.belvivo.dataschool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.util.ViewUtil;

/**
 * Swiping a row of the list far enough leaves it open over a button with buttonText; tapping the
 * button calls listener.onDelete(position), any other tap closes the row. The row never leaves
 * the list by itself. swipeDirs are ItemTouchHelper direction flags (LEFT = 4 opens the button on
 * the right); 0 turns swiping off. onDraw(Canvas) must be called from an item decoration's onDraw,
 * so the button is painted under the row.
 */
public class SwipeController extends ItemTouchHelper.Callback {

    private final SwipeListener listener;
    private final String buttonText;
    private final int swipeDirs;
    private final float buttonWidth;
    private final float textSize;

    /**
     * Set on release of the finger. While it is true, convertToAbsoluteDirection returns 0, so
     * ItemTouchHelper brings the row back instead of swiping it out.
     */
    private boolean swipeBack = false;
    /**
     * Becomes LEFT_VISIBLE or RIGHT_VISIBLE only when a release passes buttonWidth, and goes back
     * to GONE on the next tap.
     */
    private VisibilityState buttonShowedState = VisibilityState.GONE;
    /**
     * Bounds of the painted button, used to hit-test the closing tap; null while no row stands
     * open.
     */
    private RectF buttonInstance = null;
    /**
     * The row that onDraw paints the button under; null when no row is swiped or open.
     */
    private RecyclerView.ViewHolder currentItemViewHolder = null;

    /**
     * listener may be null; rows then still open and close, but no swipe or delete is reported.
     */
    public SwipeController(Context context, SwipeListener listener, String buttonText, int swipeDirs) {
        this.listener = listener;
        this.buttonText = buttonText;
        this.swipeDirs = swipeDirs;
        // 160 and 30 units on the 720-wide design.
        this.buttonWidth = ViewUtil.scaleToScreen(context.getResources(), 160, 720);
        this.textSize = ViewUtil.scaleToScreen(context.getResources(), 30, 720);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // No drag directions, so rows can only be swiped, never moved.
        return makeMovementFlags(0, swipeDirs);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Not reached: the release is turned into a swipe back in convertToAbsoluteDirection.
    }

    /**
     * Returning 0 on release makes ItemTouchHelper put the row back instead of swiping it out.
     */
    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        if (swipeBack) {
            // The flag stays set while a row stands open, so later releases keep returning 0. A
            // closed row clears it after one use.
            swipeBack = buttonShowedState != VisibilityState.GONE;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (buttonShowedState != VisibilityState.GONE) {
                // An open row stays at least one button wide open while it goes back.
                if (buttonShowedState == VisibilityState.LEFT_VISIBLE) {
                    // For example, with buttonWidth 160, a row open on the left that is drawn at
                    // dX 40 on its way back is held at 160.
                    dX = Math.max(dX, buttonWidth);
                }
                if (buttonShowedState == VisibilityState.RIGHT_VISIBLE) {
                    dX = Math.min(dX, -buttonWidth);
                }
            } else {
                // Each swipe frame of a closed row installs a new listener holding that frame's
                // dX, so the one that sees the release has the last drawn offset.
                setTouchListener(recyclerView, viewHolder, dX);
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // A closed row at rest has no button under it.
        currentItemViewHolder = (dX == 0 && buttonShowedState == VisibilityState.GONE) ? null : viewHolder;
    }

    /**
     * Watches the end of the swipe gesture: released past the button width the row stays open.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListener(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                                  final float dX) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A cancelled gesture counts as a release too.
                swipeBack = event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_UP;
                if (swipeBack) {
                    // dX is negative for a left swipe. With buttonWidth 160, a release at dX -200
                    // opens the button on the right, while -100 lets the row close.
                    if (dX < -buttonWidth) {
                        buttonShowedState = VisibilityState.RIGHT_VISIBLE;
                    } else if (dX > buttonWidth) {
                        buttonShowedState = VisibilityState.LEFT_VISIBLE;
                    }

                    // Once a row is open, item clicks are switched off, so the next tap can only
                    // close the row or delete it.
                    if (buttonShowedState != VisibilityState.GONE) {
                        setItemsClickable(recyclerView, false);
                        setTouchUpListener(recyclerView, viewHolder);
                        if (listener != null) {
                            listener.onSwipe(viewHolder.getAdapterPosition());
                        }
                    }
                }
                // Returning false lets the RecyclerView handle the event as well.
                return false;
            }
        });
    }

    /**
     * The next tap on the list closes the open row; a tap inside the button also deletes.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setTouchUpListener(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The row snaps back at once on the tap's release rather than animating.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    viewHolder.itemView.setTranslationX(0);
                    recyclerView.setOnTouchListener(null);
                    setItemsClickable(recyclerView, true);
                    swipeBack = false;

                    // The event and the rect are both in RecyclerView coordinates, because the
                    // rect was built from the item view's position in its parent.
                    if (listener != null && buttonInstance != null
                            && buttonInstance.contains(event.getX(), event.getY())) {
                        // getAdapterPosition can return NO_POSITION (-1) if the row's data changed
                        // since the swipe.
                        listener.onDelete(viewHolder.getAdapterPosition());
                    }
                    // State is cleared only after onDelete; invalidate then repaints without the
                    // button.
                    buttonShowedState = VisibilityState.GONE;
                    buttonInstance = null;
                    currentItemViewHolder = null;
                    recyclerView.invalidate();
                }
                return false;
            }
        });
    }

    private void setItemsClickable(RecyclerView recyclerView, boolean isClickable) {
        // Only attached children are changed; rows bound later keep their own clickable setting.
        for (int i = 0; i < recyclerView.getChildCount(); ++i) {
            recyclerView.getChildAt(i).setClickable(isClickable);
        }
    }

    private void drawButton(Canvas c, RecyclerView.ViewHolder viewHolder) {
        View itemView = viewHolder.itemView;
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        RectF button;
        // Every state other than LEFT_VISIBLE, including GONE during a swipe, puts the button on
        // the right edge.
        if (buttonShowedState == VisibilityState.LEFT_VISIBLE) {
            button = new RectF(itemView.getLeft(), itemView.getTop(),
                    itemView.getLeft() + buttonWidth, itemView.getBottom());
        } else {
            button = new RectF(itemView.getRight() - buttonWidth, itemView.getTop(),
                    itemView.getRight(), itemView.getBottom());
        }
        paint.setColor(Color.RED);
        c.drawRect(button, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        if (buttonText != null) {
            // ascent is negative, so this puts the baseline below the center. With ascent -28 and
            // descent 7 the baseline is centerY + 10.5.
            float textY = button.centerY() - (paint.descent() + paint.ascent()) / 2;
            c.drawText(buttonText, button.centerX(), textY, paint);
        }

        // A button painted mid-swipe is not hit-testable; only an open row's button is.
        buttonInstance = null;
        if (buttonShowedState != VisibilityState.GONE) {
            buttonInstance = button;
        }
    }

    /**
     * Paints the button under the row that is being swiped or stands open.
     */
    public void onDraw(Canvas c) {
        if (currentItemViewHolder != null) {
            drawButton(c, currentItemViewHolder);
        }
    }
}
