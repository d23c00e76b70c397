// Stand-in for SmartRefreshLayout 1.x's SpinnerStyle (com.scwang.smartrefresh:SmartRefreshLayout, served by no
// registry). Translate: the header or footer moves with the content, the one style the layout offers here.
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    Translate
}
