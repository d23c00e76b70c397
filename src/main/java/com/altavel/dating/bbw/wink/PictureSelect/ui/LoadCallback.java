/*
 * Declares two callbacks: a yes/no canLoadMore query and a refresh action.
 */
package com.altavel.dating.bbw.wink.PictureSelect.ui;

public interface LoadCallback {
    boolean canLoadMore();

    void refresh();
}
