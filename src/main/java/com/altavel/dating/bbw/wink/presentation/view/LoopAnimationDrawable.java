/*
 * Copies another AnimationDrawable's frames and notifies a listener once one full pass of those
 * frames has had time to play after start.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

public class LoopAnimationDrawable extends AnimationDrawable {

    Handler handler;
    private OnAnimationEndListener listener;

    public LoopAnimationDrawable(AnimationDrawable src) {
        for (int i = 0; i < src.getNumberOfFrames(); i++) {
            addFrame(src.getFrame(i), src.getDuration(i));
        }
    }

    /**
     * Sum of the frame durations, e.g. three 100 ms frames give 300 ms.
     */
    public int totalDuration() {
        int total = 0;
        for (int i = 0; i < getNumberOfFrames(); i++) {
            total += getDuration(i);
        }
        return total;
    }

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    public void setListener(OnAnimationEndListener listener){
        this.listener = listener;
    }

    @Override
    public void start() {
        super.start();
        // The no-argument Handler posts to the calling thread's Looper. Each start posts its own
        // callback, and earlier ones are not removed.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(listener!=null){
                    listener.onAnimationEnd();
                }
            }
        }, totalDuration());
    }

}
