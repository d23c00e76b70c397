package com.altavel.dating.bbw.wink.presentation.activity.base;

import android.content.Intent;

/**
 * Receives the successful activity results of its BaseActivity host (see
 * BaseActivity.onActivityResult).
 */
public interface ActivityResultListener {

    void onResult(int requestCode, Intent data);
}
