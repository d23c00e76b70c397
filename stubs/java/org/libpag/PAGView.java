// Stand-in for libpag's PAGView (com.tencent.tav:libpag renders in native code that cannot load on a JVM): keeps
// the file, the play state and the listeners, and draws nothing. Without a timeline, each play of the file takes a
// set PLAY_MS: a counted play ends after repeatCount plays, 0 plays until stopped.
package org.libpag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PAGView extends View {

    public interface PAGViewListener {
        void onAnimationStart(PAGView view);

        void onAnimationEnd(PAGView view);

        void onAnimationCancel(PAGView view);

        void onAnimationRepeat(PAGView view);
    }

    private static final long PLAY_MS = 1000;

    private final List<PAGViewListener> listeners = new ArrayList<>();
    private final Runnable end = () -> {
        playing = false;
        for (PAGViewListener l : new ArrayList<>(listeners)) {
            l.onAnimationEnd(this);
        }
    };
    private PAGFile file;
    private int repeatCount = 1;
    private boolean playing;

    public PAGView(Context context) {
        super(context);
    }

    public PAGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the file; a playing animation is stopped.
     */
    public void setComposition(PAGFile file) {
        if (playing) {
            stop();
        }
        this.file = file;
    }

    public void setFile(PAGFile file) {
        setComposition(file);
    }

    /**
     * 0 repeats forever.
     */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void play() {
        if (playing || file == null) {
            return;
        }
        playing = true;
        for (PAGViewListener l : new ArrayList<>(listeners)) {
            l.onAnimationStart(this);
        }
        if (repeatCount > 0) {
            postDelayed(end, repeatCount * PLAY_MS);
        }
    }

    public void stop() {
        if (!playing) {
            return;
        }
        playing = false;
        removeCallbacks(end);
        for (PAGViewListener l : new ArrayList<>(listeners)) {
            l.onAnimationCancel(this);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void addListener(PAGViewListener listener) {
        listeners.add(listener);
    }
}
