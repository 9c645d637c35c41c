/*
 * Three named visibility states: GONE, LEFT_VISIBLE and RIGHT_VISIBLE.
 */
package com.belvivo.dataschool;

enum VisibilityState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE;
}
