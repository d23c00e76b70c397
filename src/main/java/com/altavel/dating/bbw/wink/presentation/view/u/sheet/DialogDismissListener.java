/*
 * Callback a BaseDialog calls after dismiss removes it from the screen.
 */
package com.altavel.dating.bbw.wink.presentation.view.u.sheet;

public interface DialogDismissListener {

    void onDismiss(BaseDialog dialog);
}
