/*
 * Callback for LoopView that receives the index settled on after a drag.
 */
package com.altavel.dating.bbw.wink.presentation.view.loopview;

public interface LoopSelectListener {

    void onItemSelected(int index);
}
