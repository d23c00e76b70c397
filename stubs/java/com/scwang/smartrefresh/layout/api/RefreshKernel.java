// Stand-in for SmartRefreshLayout 1.x's RefreshKernel (com.scwang.smartrefresh:SmartRefreshLayout, served by no
// registry): the layout a header or footer is installed in.
package com.scwang.smartrefresh.layout.api;

public interface RefreshKernel {
}
