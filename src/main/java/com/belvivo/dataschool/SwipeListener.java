/*
 * Row callbacks: onSwipe defaults to nothing, while subclasses must implement onDelete.
 */
package com.belvivo.dataschool;

public abstract class SwipeListener {
    public void onSwipe(int pos) {

    }

    public abstract void onDelete(int pos);
}
