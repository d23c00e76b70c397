package com.altavel.dating.bbw.wink.ui.listener;

/**
 * A page that can reload its content when its tab is shown again.
 */
public interface Refreshable {
    void refresh();
}
