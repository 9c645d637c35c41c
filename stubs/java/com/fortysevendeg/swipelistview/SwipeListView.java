// Stand-in for 47deg android-swipelistview (com.fortysevendeg.swipelistview): no registry serves the library.
// A ListView whose rows can be swiped sideways: the row's front view slides away to show its back view, stays open
// by the left offset, and every step is reported to the SwipeListViewListener. The layout attribute swipeMode
// (none 0, both 1, right 2, left 3) sets the directions allowed. A row's front view is found by the
// id given in the layout attribute swipeFrontView (else by the library's default id name swipelist_frontview,
// else it is the row's last child); what it uncovers is the back view.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SwipeListView extends ListView {
    public static final int SWIPE_MODE_DEFAULT = -1;
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_MODE_RIGHT = 2;
    public static final int SWIPE_MODE_LEFT = 3;
    /**
     * Only the reveal action exists in this stub. The library's dismiss and choice actions are
     * never started here, so onDismiss, onChoiceChanged, onChoiceStarted and onChoiceEnded are
     * never called.
     */
    public static final int SWIPE_ACTION_REVEAL = 0;

    private SwipeListViewListener swipeListViewListener;
    private int swipeMode = SWIPE_MODE_BOTH;
    private float leftOffset;
    /**
     * Nothing in this stub sets rightOffset, so it stays 0 and a row opened to the right slides by
     * its full width. In the library, the swipeOffsetRight attribute or a setter gives this
     * offset.
     */
    private float rightOffset;
    private int frontViewId;
    private int touchSlop;
    private long animationTime;

    /** Open rows: adapter position to "opened to the right". */
    private final Map<Integer, Boolean> openRows = new HashMap<>();

    private OnScrollListener userScrollListener;
    private boolean atFirstItem;
    private boolean atLastItem;
    private ListAdapter observedAdapter;

    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private View downRow;
    private View downFront;
    private boolean swiping;
    private boolean scrolling;
    private float startTranslation;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Positions may have moved: open rows are closed.
            closeOpenedItems();
            if (swipeListViewListener != null) {
                swipeListViewListener.onListChanged();
            }
        }
    };

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any touch scroll closes the open rows here. The library has a setting that keeps
            // rows open while the list moves, and this stub does not read it.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                closeOpenedItems();
            }
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            boolean first = totalItemCount > 0 && firstVisibleItem == 0 && getChildCount() > 0
                    && getChildAt(0).getTop() >= getPaddingTop();
            boolean last = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                    && getChildCount() > 0
                    && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom();
            if (swipeListViewListener != null) {
                if (first && !atFirstItem) {
                    swipeListViewListener.onFirstListItem();
                }
                if (last && !atLastItem) {
                    swipeListViewListener.onLastListItem();
                }
            }
            atFirstItem = first;
            atLastItem = last;
            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    public SwipeListView(Context context) {
        super(context);
        init(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The animation length is fixed here at the platform's short animation time. In the
        // library, the swipeAnimationTime attribute can set it.
        animationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // This stub reads only swipeFrontView and swipeMode, matched by plain attribute name. The
        // library's other attributes, such as the offsets, the swipe actions, the back view id and
        // opening on long press, are ignored.
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("swipeFrontView".equals(name)) {
                    frontViewId = attrs.getAttributeResourceValue(i, 0);
                } else if ("swipeMode".equals(name)) {
                    swipeMode = attrs.getAttributeIntValue(i, swipeMode);
                }
            }
        }
        if (frontViewId == 0) {
            frontViewId = getResources().getIdentifier("swipelist_frontview", "id", context.getPackageName());
        }
        super.setOnScrollListener(scrollListener);
    }

    public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    /** SWIPE_MODE_NONE (0) turns swiping off; BOTH (1), RIGHT (2), LEFT (3) allow those directions. */
    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    /** How much of the front view stays visible when a row is open to the left, in pixels. */
    public void setLeftOffset(float leftOffset) {
        this.leftOffset = leftOffset;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        userScrollListener = l;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        openRows.clear();
        super.setAdapter(adapter);
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
    }

    /** Closes every open row, reporting onClosed for each. */
    public void closeOpenedItems() {
        for (Map.Entry<Integer, Boolean> entry : new ArrayList<>(openRows.entrySet())) {
            int position = entry.getKey();
            openRows.remove(position);
            View row = rowAt(position);
            View front = row == null ? null : frontOf(row);
            if (front != null) {
                front.animate().translationX(0).setDuration(animationTime);
            }
            if (swipeListViewListener != null) {
                swipeListViewListener.onClosed(position, entry.getValue());
            }
        }
    }

    private View rowAt(int position) {
        int index = position - getFirstVisiblePosition();
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    private View frontOf(View row) {
        View front = frontViewId != 0 ? row.findViewById(frontViewId) : null;
        // When no front view id resolves, this stub falls back to the row's last child. A row with
        // fewer than two children then has no front view and cannot be swiped. The library throws
        // instead when it cannot find its front and back view ids.
        if (front == null && row instanceof ViewGroup && ((ViewGroup) row).getChildCount() >= 2) {
            front = ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
        }
        return front;
    }

    private float openTranslation(View row, boolean right) {
        return right ? row.getWidth() - rightOffset : -(row.getWidth() - leftOffset);
    }

    private int modeFor(int position) {
        int mode = swipeListViewListener != null ? swipeListViewListener.onChangeSwipeMode(position) : SWIPE_MODE_DEFAULT;
        return mode == SWIPE_MODE_DEFAULT ? swipeMode : mode;
    }

    private static boolean allows(int mode, boolean right) {
        return mode == SWIPE_MODE_BOTH || (mode == SWIPE_MODE_RIGHT && right) || (mode == SWIPE_MODE_LEFT && !right);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Recycled row views take the open/closed state of the position they now show.
        for (int i = 0; i < getChildCount(); i++) {
            int position = getFirstVisiblePosition() + i;
            View row = getChildAt(i);
            if (swiping && row == downRow) {
                continue;
            }
            View front = frontOf(row);
            if (front == null) {
                continue;
            }
            Boolean openedRight = openRows.get(position);
            float target = openedRight == null ? 0 : openTranslation(row, openedRight);
            if (front.getTranslationX() != target) {
                front.animate().cancel();
                front.setTranslationX(target);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (startSwipeIfMoved(ev)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                reportTap(ev);
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (!swiping && action == MotionEvent.ACTION_MOVE && startSwipeIfMoved(ev)) {
            // The list was handling this gesture itself: end that before the row takes it.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (swiping) {
            if (action == MotionEvent.ACTION_MOVE) {
                moveFront(ev);
            } else if (action == MotionEvent.ACTION_UP) {
                finishSwipe(false);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                finishSwipe(true);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            reportTap(ev);
        }
        return super.onTouchEvent(ev);
    }

    private void startTracking(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        scrolling = false;
        downPosition = pointToPosition((int) downX, (int) downY);
        downRow = downPosition == INVALID_POSITION ? null : rowAt(downPosition);
        downFront = downRow == null ? null : frontOf(downRow);
    }

    private boolean startSwipeIfMoved(MotionEvent ev) {
        if (swiping || scrolling || downFront == null) {
            return false;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
            scrolling = true;
            return false;
        }
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        Boolean openedRight = openRows.get(downPosition);
        if (openedRight == null) {
            boolean right = dx > 0;
            if (!allows(modeFor(downPosition), right)) {
                return false;
            }
            if (swipeListViewListener != null) {
                swipeListViewListener.onStartOpen(downPosition, SWIPE_ACTION_REVEAL, right);
            }
        } else if (swipeListViewListener != null) {
            swipeListViewListener.onStartClose(downPosition, openedRight);
        }
        swiping = true;
        downFront.animate().cancel();
        startTranslation = downFront.getTranslationX();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void moveFront(MotionEvent ev) {
        float translation = startTranslation + ev.getX() - downX;
        Boolean openedRight = openRows.get(downPosition);
        float min;
        float max;
        if (openedRight != null) {
            min = openedRight ? 0 : openTranslation(downRow, false);
            max = openedRight ? openTranslation(downRow, true) : 0;
        } else {
            int mode = modeFor(downPosition);
            min = allows(mode, false) ? openTranslation(downRow, false) : 0;
            max = allows(mode, true) ? openTranslation(downRow, true) : 0;
        }
        translation = Math.max(min, Math.min(max, translation));
        downFront.setTranslationX(translation);
        if (swipeListViewListener != null) {
            swipeListViewListener.onMove(downPosition, translation);
        }
    }

    private void finishSwipe(boolean cancelled) {
        swiping = false;
        float translation = downFront.getTranslationX();
        Boolean openedRight = openRows.get(downPosition);
        boolean right = openedRight != null ? openedRight : translation > 0;
        float openAt = openTranslation(downRow, right);
        boolean past = Math.abs(translation) > Math.abs(openAt) / 2;
        boolean open = openedRight != null ? (cancelled || past) : (!cancelled && past);
        if (open) {
            openRows.put(downPosition, right);
            downFront.animate().translationX(openAt).setDuration(animationTime);
            if (openedRight == null && swipeListViewListener != null) {
                swipeListViewListener.onOpened(downPosition, right);
            }
        } else {
            openRows.remove(downPosition);
            downFront.animate().translationX(0).setDuration(animationTime);
            if (swipeListViewListener != null) {
                swipeListViewListener.onClosed(downPosition, right);
            }
        }
    }

    /** A tap on a row: the front view's own click listener has it if set, else it is reported. */
    private void reportTap(MotionEvent ev) {
        if (swiping || scrolling || downFront == null || swipeListViewListener == null
                || Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
            return;
        }
        float x = ev.getX() - downRow.getLeft();
        boolean onFront = x >= downFront.getLeft() + downFront.getTranslationX()
                && x < downFront.getRight() + downFront.getTranslationX();
        if (onFront) {
            if (!downFront.hasOnClickListeners()) {
                swipeListViewListener.onClickFrontView(downPosition);
            }
        } else if (openRows.containsKey(downPosition)) {
            swipeListViewListener.onClickBackView(downPosition);
        }
    }
}
