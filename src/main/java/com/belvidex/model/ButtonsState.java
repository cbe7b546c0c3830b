/*
 * Three named states: GONE, LEFT_VISIBLE and RIGHT_VISIBLE.
 */
package com.belvidex.model;

enum ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
