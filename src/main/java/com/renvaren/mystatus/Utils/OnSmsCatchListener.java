/*
 * Callback with one method that takes a message string as its only argument.
 */
package com.renvaren.mystatus.Utils;

public interface OnSmsCatchListener<T> {
    void onSmsCatch(String message);
}
