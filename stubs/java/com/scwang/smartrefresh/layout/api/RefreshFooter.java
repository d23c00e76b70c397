// Stand-in for SmartRefreshLayout 1.x's RefreshFooter (com.scwang.smartrefresh:SmartRefreshLayout, served by no registry).
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter extends RefreshInternal {
    /**
     * Returns whether the footer shows the no-more-data state itself.
     */
    boolean setNoMoreData(boolean noMoreData);
}
