/*
 * A callback interface with a single method that takes no arguments and returns nothing.
 */
package com.renvaren.mystatus.Common;

public interface OnLoadMoreListener {
    void onLoadMore();
}
