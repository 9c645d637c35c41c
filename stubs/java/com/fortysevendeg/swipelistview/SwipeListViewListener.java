// Stand-in for 47deg android-swipelistview's listener (com.fortysevendeg.swipelistview): no registry serves the
// library. Events SwipeListView reports about its rows.
package com.fortysevendeg.swipelistview;

public interface SwipeListViewListener {

    void onOpened(int position, boolean toRight);

    void onClosed(int position, boolean fromRight);

    void onListChanged();

    void onMove(int position, float x);

    void onStartOpen(int position, int action, boolean right);

    void onStartClose(int position, boolean right);

    void onClickFrontView(int position);

    /**
     * An empty default here, unlike the library's interface, which declares none.
     */
    default void onClickBackView(int position) {
    }

    void onDismiss(int[] reverseSortedPositions);

    /** The swipe mode for this row, or SwipeListView.SWIPE_MODE_DEFAULT (-1) for the list's own mode. */
    int onChangeSwipeMode(int position);

    void onChoiceChanged(int position, boolean selected);

    void onChoiceStarted();

    void onChoiceEnded();

    void onFirstListItem();

    void onLastListItem();
}
